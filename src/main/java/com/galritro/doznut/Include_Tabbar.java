/*
 * Builds a tab bar and a pop-up option menu from a JSON description, sizing every view from dp
 * values in its "common" object and "items" array. view() reads the config, sizes the shared
 * containers and starts a ClsDn.NetworkImageBitmapReturn task for each main tab and each option
 * row, passing this object, "add" and the row's index. addImage takes such an index with its
 * bitmap and inflates either a tab or an option row, so rows appear in the order addImage is
 * called. tabTagList maps each item's "type" to its index so saveBadgecnt can find a tab later,
 * and changeImage finds one by the index kept as its icon's tag. view() must run before addImage,
 * changeImage or saveBadgecnt, because they use the arrays, containers and handler it sets.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Include_Tabbar implements DoznutInterface
{
    Context mContext;
    JSONObject jsonObject, tabCommonData,tabTagList;
    JSONArray tabItems,optionTabItems;
    /**
     * clickItem, tabbar_action and the option image and text hold the views of the row built most
     * recently; the later steps of addImage and optionClickSetting act on these fields, not on
     * locals.
     */
    LinearLayout tabbar_linear,tabbar_option_linear,clickItem;
    ClsSetting setting;
    View include_scroll;
    RelativeLayout badge_view;
    RoundedImageView tabbar_action;
    TextView badge_cnt = null,tabbar_option_action_text;
    ClsDn dn;
    ImageView tabbar_option_action_image;
    Handler handler;
    CardView tabbar_option_menu;
    FrameLayout option_menu_click_another_space;

    /**
     * Pixel sizes once view() has scaled the dp values from "common"; zero before that.
     */
    int tabHeight = 0,tabOptionMenuHeight = 0,tabOptionMenuWidth = 0;
    /**
     * rivId counts the main tabs built since the last view(). badgecnt is shared by all instances,
     * so a count saved before the tabs exist is still applied when they are built.
     */
    static int rivId = 0, badgecnt = 0;//id 생성용 변수 , 뱃지 카운트

    /**
     * Takes the shared scroll view, option menu and outside-tap layer from ActMain statics, so
     * ActMain must have set them first. The instance also publishes itself in include_Tabbar,
     * replacing any earlier one.
     */
    public Include_Tabbar(Context _c, JSONObject _j) {
        mContext = _c;
        jsonObject = _j;
        setting = new ClsSetting(mContext);
        dn = new ClsDn(_c);
        include_scroll = ActMain.include_scroll;
        include_Tabbar = this;
        tabbar_option_menu = ActMain.tabbar_option_menu;
        option_menu_click_another_space = ActMain.option_menu_click_another_space;
        tabTagList = new JSONObject();
    }

    /**
     * The instance built most recently, set by the constructor.
     */
    public static Include_Tabbar include_Tabbar;

    public void view() {
        rivId = 0;
        // Handler() binds to the calling thread's Looper; saveBadgecnt posts badge updates to it,
        // so view() must run on the UI thread before any saveBadgecnt call.
        handler = new Handler();
        tabbar_linear = (LinearLayout) include_scroll.findViewById(R.id.scroll_addView);
        tabbar_option_linear = (LinearLayout) tabbar_option_menu.findViewById(R.id.tabbar_option_menu_linear);

        try {
            tabCommonData = jsonObject.getJSONObject("common");
            tabHeight = tabCommonData.getInt("height");
            tabOptionMenuHeight = tabCommonData.getInt("option_menu_height");
            tabOptionMenuWidth = tabCommonData.getInt("option_menu_width");
            tabItems = jsonObject.getJSONArray("items");
            // The option menu list sits inside the last entry of "items". An empty "items" array
            // makes getJSONObject(-1) throw, and the outer catch then skips every step below,
            // including making the bar visible.
            optionTabItems = tabItems.getJSONObject(tabItems.length() - 1).getJSONArray("option_menu");

            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // dp to px is value × densityDpi / 160, rounded; e.g. a height of 50 at 480 dpi gives
            // 50 × 3 = 150 px.
            tabHeight = Math.round(tabHeight * (metrics.densityDpi / 160f));
            tabOptionMenuHeight = Math.round(tabOptionMenuHeight * (metrics.densityDpi / 160f));
            tabOptionMenuWidth = Math.round(tabOptionMenuWidth * (metrics.densityDpi / 160f));

            ViewGroup.LayoutParams params = include_scroll.getLayoutParams();
            params.height = tabHeight;
            include_scroll.setLayoutParams(params);

            ViewGroup.LayoutParams optionParams = tabbar_option_menu.getLayoutParams();
            // One row height per option entry; e.g. 3 entries at 48 px give a 144 px menu.
            optionParams.height = tabOptionMenuHeight * optionTabItems.length();
            tabbar_option_menu.setLayoutParams(optionParams);

            for (int i = 0; i < tabItems.length(); i++) {
                try {
                    new ClsDn.NetworkImageBitmapReturn(this, "add", i).execute(dn.getApiUrl() + tabItems.getJSONObject(i).getString("photo"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < optionTabItems.length(); i++) {
                try {
                    // Option rows are offset by tabItems.length(); addImage tells them from main
                    // tabs by the same bound.
                    new ClsDn.NetworkImageBitmapReturn(this, "add", tabItems.length() + i).execute(dn.getApiUrl() + optionTabItems.getJSONObject(i).getString("photo"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached only when every read above succeeded; the image requests are already started
            // by then.
            include_scroll.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            dn.dnLog("e",e.getMessage());
        }
    }

    private Bitmap getMaskedBitmap(Bitmap _srcResId, float _roundInPixel) {
        Bitmap srcBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(mContext.getResources(), srcBitmap);
        dr.setCornerRadius(_roundInPixel);
        dr.setAntiAlias(true);
        return dr.getBitmap();
    }

    @Override
    public void addImage(int _viewId, Bitmap _bitmap) {
        // Defaults stay for every key after the first failing read; e.g. a missing "icon_width"
        // leaves a 30×30 icon, a white background and alpha 1. For an option row the index is past
        // the end of tabItems, so the first read throws and all of these keep their defaults.
        String type = "", option_text = "";
        Boolean isIconRound = false, isDisable = false, isBadge = false;
        double disableTabIconAlpha = 1;
        int iconWidth = 30, iconHeight = 30;
        String tabBackgroundColor = "ffffff";

        try {
            isIconRound = tabItems.getJSONObject(_viewId).getBoolean("is_icon_round");
            isDisable = tabItems.getJSONObject(_viewId).getBoolean("is_disable");
            isBadge = tabItems.getJSONObject(_viewId).getBoolean("is_badge");
            // The alpha is a percentage: 40 becomes 0.4. getLong drops any fraction before the
            // scaling.
            disableTabIconAlpha = tabCommonData.getLong("disable_tab_icon_alpha") * 0.01;
            iconWidth = tabItems.getJSONObject(_viewId).getInt("icon_width");
            iconHeight = tabItems.getJSONObject(_viewId).getInt("icon_height");
            tabBackgroundColor = tabItems.getJSONObject(_viewId).getString("background_color");
        } catch (JSONException e) {
            dn.dnLog("e",e.getMessage());
        }


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; each branch below sets its own LayoutParams.
        LinearLayout tabbar_item = (LinearLayout) inflater.inflate(R.layout.item_tabbar, null);

        LinearLayout tabbar_option_item = (LinearLayout) inflater.inflate(R.layout.item_tabbar_option_menu, null);

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Same dp scaling as in view(); the default 30 at 320 dpi gives 60 px.
        iconHeight = Math.round(iconHeight * (displayMetrics.densityDpi / 160f));
        iconWidth = Math.round(iconWidth * (displayMetrics.densityDpi / 160f));

        if (_viewId < tabItems.length())
        {
            try {
                type = tabItems.getJSONObject(_viewId).getString("type");
                // A later item with the same type replaces the earlier index in tabTagList.
                tabTagList.put(type,_viewId);
            } catch (JSONException e) {
                dn.dnLog("e",e.getMessage());
            }

            tabbar_action = (RoundedImageView) tabbar_item.findViewById(R.id.tab_round_icon);
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, tabHeight);
            pa.weight = 1;
            tabbar_item.setLayoutParams(pa);
            // background_color is hex without the '#', e.g. "ffffff"; Color.parseColor needs 6 or
            // 8 hex digits after it.
            tabbar_item.setBackgroundColor(Color.parseColor("#" + tabBackgroundColor));

            ViewGroup.LayoutParams params = tabbar_action.getLayoutParams();
            params.height = iconHeight;
            params.width = iconWidth;
            tabbar_action.setLayoutParams(params);
            tabbar_action.mutateBackground(false);
            tabbar_action.setImageBitmap(_bitmap);

        }
        else if (_viewId >= tabItems.length())//옵션메뉴
        {
            try {
                option_text = optionTabItems.getJSONObject(_viewId - tabItems.length()).getString("option_text");
                // Option rows read their own entry by subtracting the offset added in view();
                // index tabItems.length() + 2 reads option entry 2.
                type = optionTabItems.getJSONObject(_viewId - tabItems.length()).getString("type");
                tabTagList.put(type,_viewId);
            } catch (JSONException e) {
                dn.dnLog("e",e.getMessage());
            }

            tabbar_option_action_image = (ImageView) tabbar_option_item.findViewById(R.id.option_image);
            tabbar_option_action_text = (TextView) tabbar_option_item.findViewById(R.id.option_text);
            clickItem = (LinearLayout) tabbar_option_item.findViewById(R.id.tabbar_option_menu_item);

            LinearLayout.LayoutParams optionpa = new LinearLayout.LayoutParams(
                    tabOptionMenuWidth,tabOptionMenuHeight * optionTabItems.length());
            optionpa.weight = 1;
            tabbar_option_item.setLayoutParams(optionpa);
            tabbar_option_item.setBackgroundColor(Color.parseColor("#" + tabBackgroundColor));

            ViewGroup.LayoutParams optionImageParams = tabbar_option_action_image.getLayoutParams();
            optionImageParams.height = iconHeight;
            optionImageParams.width = iconWidth;
            tabbar_option_action_image.setLayoutParams(optionImageParams);
            tabbar_option_action_image.setImageBitmap(_bitmap);

            ViewGroup.LayoutParams optionTextParams = tabbar_option_action_text.getLayoutParams();
            optionTextParams.height = iconHeight;
            tabbar_option_action_text.setLayoutParams(optionTextParams);
            tabbar_option_action_text.setText(option_text);

        }

        // The "my" tab is dimmed to the disabled alpha and stops taking clicks while ClsSetting
        // reports login as off.
        if ("my".contentEquals(type) && !setting.isUseLogin()) {
            tabbar_action.setAlpha((float) disableTabIconAlpha);
            tabbar_action.setEnabled(false);
        }

        if (isBadge) {
            badge_view = (RelativeLayout) tabbar_item.findViewById(R.id.badge_view);
            badge_cnt = (TextView) tabbar_item.findViewById(R.id.badge_cnt);

            // badgecnt is static, so a count saved by saveBadgecnt before this tab existed shows
            // up now.
            if(badgecnt == 0)
            {
                badge_view.setVisibility(View.GONE);
            }
            else
            {
                badge_view.setVisibility(View.VISIBLE);
                badge_cnt.setText(checkBadgecnt(badgecnt));
            }
        }

        // Only a main tab's own icon; an option row has none.
        if (_viewId < tabItems.length()) {
            tabbar_action.setOval(isIconRound);

            if (isDisable) {
                tabbar_action.setEnabled(false);
                tabbar_action.setAlpha((float) disableTabIconAlpha);
            }

            // The JSON index, read back by the click handler and found by saveBadgecnt and changeImage.
            tabbar_action.setTag(_viewId);
            rivId++;
            tabbar_action.setTileModeX(Shader.TileMode.REPEAT);
            tabbar_action.setTileModeY(Shader.TileMode.REPEAT);
        }

        if (_viewId < tabItems.length())
        {
            // A tab of type "optionMenu" toggles the pop-up menu instead of loading a URL.
            if (!"optionMenu".contentEquals(type))
            {
                tabbar_action.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // Any URL tab closes an open option menu before navigating.
                            if(checkOptionMenuVisible())
                            {
                                turnOffOptionMenu();
                            }

                            // The tag set above is the JSON index, so the clicked view leads back
                            // to its own item.
                            String url = tabItems.getJSONObject((Integer) v.getTag()).getString("url");

                            // The %s placeholder of these URLs is filled with the login status; any
                            // other % stays as it is.
                            if (url.contains("openAppAction")) {
                                ActMain.mainWb.loadUrl(url.replace("%s", String.valueOf(setting.getLoginStatus())));
                            } else {
                                ActMain.mainWb.loadUrl(url);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else
            {
                tabbar_action.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(!checkOptionMenuVisible())
                        {
                            turnOnOptionMenu();

                            // The outside-tap listener is set again each time the menu opens; a
                            // tap on that layer closes the menu.
                            option_menu_click_another_space.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    turnOffOptionMenu();
                                }
                            });
                        }
                        else
                        {
                            turnOffOptionMenu();
                        }
                    }
                });
            }

            // Tabs are appended, so the bar follows the order of addImage calls rather than the
            // JSON order.
            tabbar_linear.addView(tabbar_item);
        }
        else if (_viewId >= tabItems.length())//옵션메뉴
        {
            // Must follow the findViewById above, since optionClickSetting binds the clickItem of
            // this row.
            optionClickSetting(type);
            tabbar_option_linear.addView(tabbar_option_item);
        }
    }

    /**
     * Only GONE counts as closed; VISIBLE and INVISIBLE both return true.
     */
    public Boolean checkOptionMenuVisible()
    {
        if(tabbar_option_menu.getVisibility() == View.GONE)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public void turnOnOptionMenu()
    {
        tabbar_option_menu.setVisibility(View.VISIBLE);
        option_menu_click_another_space.setVisibility(View.VISIBLE);
    }

    public void turnOffOptionMenu()
    {
        tabbar_option_menu.setVisibility(View.GONE);
        option_menu_click_another_space.setVisibility(View.GONE);
    }

    /**
     * Only these two types get a click listener; an option row of any other type stays without
     * one.
     */
    public void optionClickSetting(String _s)
    {
        switch (_s)
        {
            case "optionMenuAppSetting" :
            {
                clickItem.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The menu closes before the settings screen opens, so it is already
                        // closed on return.
                        turnOffOptionMenu();
                        Intent moveSettingIntent = new Intent(ActMain.mainAct,ActSetting.class);
                        ActMain.mainAct.startActivity(moveSettingIntent);
                    }
                });
                break;
            }
            case "optionMenuAppFinish" :
            {
                clickItem.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Finishes ActMain.mainAct only; no other cleanup runs here.
                        ActMain.mainAct.finish();
                    }
                });
                break;
            }
        }
    }

    /**
     * _viewId is the tab's JSON index, the tag of its icon.
     */
    @Override
    public void changeImage(int _viewId, Bitmap _bitmap) {
        // findViewWithTag compares with equals, so the boxed index matches the tag addImage set;
        // the tab must already have been built.
        RoundedImageView changeRiv = (RoundedImageView) tabbar_linear.findViewWithTag(_viewId);
        changeRiv.setImageBitmap(_bitmap);
        tabbar_linear.invalidate();
    }

    public void saveBadgecnt(String _type,int _cnt)
    {
        // Saved statically first, so a tab built after this call still shows the count.
        Include_Tabbar.badgecnt = _cnt;

        int tabIndex;

        try {
            // A type with no tab built yet throws JSONException, which is logged; the static count
            // stays saved.
            tabIndex = tabTagList.getInt(_type);

            // The tab whose icon carries the JSON index, whatever order the tabs were added in.
            final RelativeLayout badgeview = (RelativeLayout) ((View) tabbar_linear.findViewWithTag(tabIndex).getParent()).findViewById(R.id.badge_view);

            // A local copy for the Runnable, shadowing the static field with this call's value.
            final int badgecnt = _cnt;

            // The view change runs on the handler's thread from view(), not on the caller's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // badge_cnt is set only once a badge tab has been built; the count goes to the
                    // badge of this tab.
                    if (badge_cnt != null) {
                        if(badgecnt == 0)
                        {
                            badgeview.setVisibility(View.GONE);
                        }
                        else
                        {
                            badgeview.setVisibility(View.VISIBLE);
                            ((TextView) badgeview.findViewById(R.id.badge_cnt)).setText(checkBadgecnt(badgecnt));
                        }
                    }
                }
            });
        } catch (JSONException e) {
            dn.dnLog("e",e.getMessage());
        }
    }

    public String checkBadgecnt(int _cnt)
    {
        // 120 gives "99+", 5 gives "5", 0 gives "0".
        return _cnt > 99 ? "99+" : "" + _cnt;
    }
}
