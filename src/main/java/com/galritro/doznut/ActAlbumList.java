/*
 * Shows one row per image folder on the device, built from two kinds of MediaStore query. onCreate
 * inflates the layout and runs initSetting, which applies labels, loads the folders and wires the
 * close button, in that order. getAlbumList first reads the bucket name of every image, then
 * queries each new folder for a folder path, an image id, a bucket name, a file path and an image
 * count, packing each result into a JSON object. setAlbumList reads those objects back into
 * DnAlbumListData rows held in listDatas and hands them to DnAlbumListAdapter on the album_list
 * ListView.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActAlbumList extends Activity {
	
	/**
	 * Static handle to the most recently created instance, assigned in onCreate so the activity
	 * can be reached without an instance in hand.
	 */
	public static Activity albumListAct	= null;
	
	//lang 객체 클래스
	private ClsLang lang = null;

	//content 배경 wrap(LinearLayout)
	private LinearLayout albumListCameraRollNavigationBar = null;
	//닫기 버튼(ImageView)
	private ImageView albumListCameraRollClose = null;
	
	//context 객체
	private Context albumListCon = null;

	//album data list 구성용
	private List<DnAlbumListData> listDatas = new ArrayList<DnAlbumListData>();
	//album data list view
	private ListView listView = null;
	//album data list adapter
	private DnAlbumListAdapter adapter = null;
	
	ClsDn dn = null;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// When the system recreates the activity from saved state, it closes at once instead of
    	// rebuilding the list.
    	if (savedInstanceState != null) {
    		finish();
    	} else {
    		this.setContentView(R.layout.act_album_list);
    		
    		if(this.albumListCon == null)
    			this.albumListCon = this;
    		if(this.lang == null)
    			this.lang = new ClsLang(this.albumListCon);
    		albumListAct = this;
    		dn = new ClsDn(this.albumListCon);
			this.initSetting();
    	}
    }
    
    
	/**
	 * 사용 하는 액티비티 닫기
	 */
	@Override
	public void finish() {
		super.finish();
		// Closing, whether from the close button or from the restore path in onCreate, slides the
		// screen out downward with no enter animation.
		this.overridePendingTransition(0, R.anim.anim_slide_out_bottom);
	}

    /**
     * 각 설정 함수들 초기 실행
     */
    private void initSetting() {
    	
    	//라벨 언어 입히기 함수
		this.setLang();
		
		//page 설정 init
		this.setAlbumList();
		
		//event 설정 함수
		this.setEvent();
    }
    
    /**
     * 이벤트 설정
     */
	private void setEvent() {
		//actionbar background layout
		if(this.albumListCameraRollNavigationBar == null)
			this.albumListCameraRollNavigationBar = (LinearLayout) findViewById(R.id.album_list_camera_roll_navigation_bar);
		this.albumListCameraRollNavigationBar.setBackgroundResource(R.color.pointColor);
		
		//닫기 버튼
		if(this.albumListCameraRollClose == null)
			this.albumListCameraRollClose = (ImageView) findViewById(R.id.album_list_camera_roll_close);
		// Multiplying by white keeps each channel and adding white pushes it to 255, so the button
		// background is drawn pure white; a channel value of 0x40 becomes 0x40 + 0xff, clamped to
		// 0xff.
		this.albumListCameraRollClose.getBackground().setColorFilter(
			new LightingColorFilter(
				Color.parseColor("#ffffff"),
				Color.parseColor("#ffffff")
			)
		);
		albumListCameraRollClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    
    
    /**
     * 페이지 설정
     */
    private void setAlbumList() {
    	// getAlbumList returns an empty array rather than null when no images are found, so an
    	// empty list is still attached to the view.
    	JSONArray jsonArray = this.getAlbumList(this.albumListCon);
    	if(jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String 	title = jsonObject.getString("imageListName");
					// getAlbumList stores the id and the count as strings; getLong converts
					// numeric text, and a value it cannot parse throws, which skips only that
					// folder.
					Long 	image = jsonObject.getLong("imageLastID");
					String 	path = jsonObject.getString("imageListPath");
					String	filePath = jsonObject.getString("imageListFilePath");
					Long	listFileCnt = jsonObject.getLong("imageListFileCnt");
					
					DnAlbumListData albumListData = new DnAlbumListData();
					albumListData.setTitle(title);
					albumListData.setThumbnailUri(image);
					albumListData.setPath(path);
					albumListData.setFilePath(filePath);
					albumListData.setListFileCnt(listFileCnt);
					listDatas.add(albumListData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(this.listView == null)
				this.listView = (ListView)findViewById(R.id.album_list);
			// The adapter is built once over listDatas, so rows added to that same list are what
			// it shows.
			if(this.adapter == null)
				this.adapter = new DnAlbumListAdapter(this, listDatas);
			listView.setAdapter(adapter);
    	}
    }
    
    
    /**
     * 디바이스 내 이미지 폴더 list 가져오기
     * @param c context 객체
     * @return 폴더별 이미지 정보 list
     */
    public JSONArray getAlbumList(Context c) {
    	//리턴 데이터
    	JSONArray result = new JSONArray();
        
        // Reads only the bucket name of every external image, so a folder appears once for each
        // image it holds.
        Cursor mCursor = c.getContentResolver().query(
    		MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    		new String[] {MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME}, //조회할 컬럼 이름
    		null, //Which rows to return (all rows)
    		null, //Selection arguments (none)
		   	null
        );
        ArrayList<String> arr_str = new ArrayList<String>();
        if(mCursor != null && mCursor.getCount() > 0) {
        	mCursor.moveToFirst();
        	
        	while (!mCursor.isAfterLast()) {
        		
        		// Images with no bucket name are ignored; the name gets a trailing slash, so a
        		// folder named Camera is matched as Camera/.
        		if(mCursor.getString(0) != null && !"".contentEquals(mCursor.getString(0))) {
        			String list_path = mCursor.getString(0) + "/";
        			
        			//중복 folder 제거
        			boolean isCheck = false;
        			// Folder names already seen, compared case-insensitively, skip the per-folder
        			// query, so each folder is queried only once.
        			for(int i = 0 ; i < arr_str.size() ; i++) {
        				if(arr_str.get(i).equalsIgnoreCase(list_path)) {
        					arr_str.add(list_path);
        					isCheck = true;
        					break;
        				}
        			}
        			
        			if(isCheck) {
        				mCursor.moveToNext();
        				continue;
        			}
        			
	        		arr_str.add(list_path);
				    
	                String columns2[] = {
                		"replace(" + MediaStore.Images.ImageColumns.DATA + ", " + MediaStore.Images.ImageColumns.DISPLAY_NAME + ", '')", //파일이 있는 폴더 경로
						MediaStore.Images.ImageColumns._ID,	//썸네일을 가져올때 쓰일 항목
						MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,	//사진이 있는 디렉터리(앨범이름)
						MediaStore.Images.ImageColumns.DATA,
						"count(" + MediaStore.Images.ImageColumns.DATA + ")"
            		};
	               
	                // Matches images whose folder path, meaning the full path with the file name
	                // removed, ends in /name/. Backslash, % and _ are escaped for LIKE, so a
	                // folder named my_pics gives the pattern %/my\_pics/ and its underscore
	                // matches only itself. The count column gives the number of matching images.
	                Cursor mCursor2 = c.getContentResolver().query(
		               	MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		               	columns2,
		               	"replace(" + MediaStore.Images.ImageColumns.DATA + ", " + MediaStore.Images.ImageColumns.DISPLAY_NAME + ", '') like ? escape '\\'",	//where 절
		               	new String[] {"%/" + list_path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")},	//selectionArgs: 폴더 이름 그대로 (\, %, _ 는 escape)
		               	"datetaken DESC limit 1"
	                );
	                
	                if(mCursor2 != null && mCursor2.getCount() > 0) {
			        	mCursor2.moveToFirst();
			        	while (!mCursor2.isAfterLast()) {
					   		// A row is kept only if all five columns are non-null and non-empty;
					   		// otherwise that folder adds nothing to the result.
					   		if(mCursor2.getString(0) != null && mCursor2.getString(1) != null && mCursor2.getString(2) != null && mCursor2.getString(3) != null && mCursor2.getString(4) != null) {
					   			if(!"".contentEquals(mCursor2.getString(0)) && !"".contentEquals(mCursor2.getString(1)) && !"".contentEquals(mCursor2.getString(2)) && !"".contentEquals(mCursor2.getString(3)) && !"".contentEquals(mCursor2.getString(4))) {
							   		try {
							   			//리턴할 json obj
							   			JSONObject jsonObj = new JSONObject();
								   		
							   			//파일이 있는 폴더 경로
							   			jsonObj.put("imageListPath", mCursor2.getString(0));
							   			//썸네일을 가져올때 쓰일 항목
							   			jsonObj.put("imageLastID", mCursor2.getString(1));
							   			//사진이 있는 디렉터리(앨범이름)
							   			jsonObj.put("imageListName", mCursor2.getString(2));
							   			jsonObj.put("imageListFilePath", mCursor2.getString(3));
							   			jsonObj.put("imageListFileCnt", mCursor2.getString(4));
							   			
							   			//리턴 데이터 적재
							   			result.put(jsonObj);
							   		} catch (JSONException e) {
							   			e.printStackTrace();
							   		}
					   			}
					   		}
					   		mCursor2.moveToNext();
			        	}
	                }
	                // The per-folder cursor is closed on each pass, before the outer cursor moves
	                // to the next image row.
	                if(mCursor2 != null)
	                	mCursor2.close();
        		}
        		mCursor.moveToNext();
        	}
			arr_str.clear();
        }
        if(mCursor != null)
        	mCursor.close();
        return result;
    }
    
    
	//text view, edit box, button 배열
    private void setLang() {
		// Each name is both a view id in the layout, resolved at runtime through getIdentifier,
		// and the key passed to ClsLang for the label text, so the two must stay in step.
		String[] langTextViewList = {
			"album_list_camera_roll"
		};
        TextView[] setLangText = new TextView[langTextViewList.length];
        for(int i = 0; i < langTextViewList.length; i++) {
            setLangText[i] = (TextView)findViewById(getResources().getIdentifier(langTextViewList[i], "id", this.albumListCon.getPackageName()));
            setLangText[i].setText(this.lang.getLang(langTextViewList[i]));
        }
    }
}
