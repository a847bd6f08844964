/*
 * Checks three helpers the app relies on: ClsLang's lookup of labels by the language stored in
 * ClsSetting, the badge text of Include_Tabbar, and ClsDn's reduction of URLs on personal domains
 * to site paths.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the start-up, badge and routing jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void labelsFollowTheLanguageAndFallBackToKorean() {
        ClsSetting setting = new ClsSetting(app);
        // JA expects the Korean label, as KO does, so a language without its own text falls back
        // to Korean.
        String[][] cases = {{"KO", "예"}, {"EN", "Yes"}, {"JA", "예"}};
        for (String[] c : cases) {
            setting.setLanguage(c[0]);
            assertEquals(c[0], c[1], new ClsLang(app).getLang("back_finish_msg_yes"));
        }
    }

    @Test
    public void badgeTextStopsAt99() {
        // An empty JSON object is enough configuration to build the tab bar for checkBadgecnt.
        Include_Tabbar tabbar = new Include_Tabbar(app, new JSONObject());
        assertEquals("7", tabbar.checkBadgecnt(7));
        assertEquals("99", tabbar.checkBadgecnt(99));
        // Counts above 99 are capped as 99+.
        assertEquals("99+", tabbar.checkBadgecnt(100));
    }

    @Test
    public void personalDomainsBecomeSitePaths() {
        // The domain list is stored as a JSON array string of host names.
        new ClsSetting(app).setPersonalDomainList("[\"www.site-test.example\",\"m.site-test.example\"]");
        ClsDn dn = new ClsDn(app);
        // A bare path passes unchanged, and a URL on a listed host, in any scheme or case, is cut
        // to its path and query. Other hosts are returned as given, with or without a scheme.
        assertEquals("/mypage/order", dn.checkPersonalDomain("/mypage/order"));
        assertEquals("/shop?cate=1", dn.checkPersonalDomain("http://www.site-test.example/shop?cate=1"));
        assertEquals("/notice", dn.checkPersonalDomain("https://M.site-test.example/notice"));
        assertEquals("http://www.partner-test.example/event", dn.checkPersonalDomain("http://www.partner-test.example/event"));
        assertEquals("http://www.partner-test.example/event", dn.checkPersonalDomain("www.partner-test.example/event"));
    }
}
