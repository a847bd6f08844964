package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActAlbumListSub extends Activity {

	//현재 grid view의 listView
	public static ListView listGridView = null;
	/**
	 * Holds the latest instance, assigned in onCreate and cleared when that instance is destroyed.
	 */
	public static ActAlbumListSub albumListSubAct = null;
	
	private ClsLang lang = null;
	
	//content 배경 wrap(RelativeLayout)
	private RelativeLayout albumListSubNavigationBar = null;
	//업로드 카운트
	private TextView albumListSubUploadCnt = null;
	private FrameLayout albumListSubUploadCntBack = null;
	//업로드 버튼
	private TextView albumListSubUploadBnt = null;
	//back button
	private ImageView albumListSubBack = null;
	
	//context 객체
	private Context albumListSubCon = null;

	//album data list 구성용
	private List<DnAlbumListSubData> listSubDatas = new ArrayList<DnAlbumListSubData>();
	//album data list adapter
	private DnAlbumListSubAdapter adapter = null;
	
	//progress bar 객체
	private LinearLayout photoProgress = null;
	private Runnable mRunnable;
	
	private ClsDn clsDn = null;
	//api 객체
	private ClsDnApi dnApi = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// When restored from a saved state, the screen closes itself instead of reloading images.
    	if (savedInstanceState != null) {
    		this.finish();
    	} else {
    		this.setContentView(R.layout.act_album_list_sub);
    		
    		if(this.albumListSubCon == null)
    			this.albumListSubCon = this;
    		albumListSubAct = this;
    		
    		if(this.lang == null)
    			this.lang = new ClsLang(this.albumListSubCon);
    		
    		//progress bar 객체
    		if(this.photoProgress == null)
    			this.photoProgress = (LinearLayout) findViewById(R.id.photo_progress);
    		
    		if(this.clsDn == null)
    			this.clsDn = new ClsDn(this.albumListSubCon);
    		//api 객체
    		if(this.dnApi == null)
    			this.dnApi = new ClsDnApi(this.albumListSubCon);
    		
			this.initSetting();
    	}
    }
	
	
	/**
	 * 사용 하는 액티비티 닫기
	 */
	@Override
	public void finish() {
		super.finish();
		// Keeps the underlying screen still while this one slides out to the left. The drawables
		// are then released, and the adapter's image arrays are emptied.
		this.overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_left);
		unbindDrawables(listGridView);
		System.gc();
		// A screen restored from saved state closes before its adapter exists.
		if(adapter == null) return;
		//해당 페이지 이미지 어레이 클리어
		if(adapter.leftImgArray.size() > 0)
			adapter.leftImgArray.clear();
		if(adapter.centerImgArray.size() > 0)
			adapter.centerImgArray.clear();
		if(adapter.rightImgArray.size() > 0)
			adapter.rightImgArray.clear();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(listGridView);
		System.gc();
		if(albumListSubAct == this) {
			albumListSubAct = null;
			listGridView = null;
		}
    }
	
	/**
	 * Walks the view tree depth first and does nothing for null. It removes image drawables and
	 * detaches background callbacks so drawables stop referring to their views. Group backgrounds
	 * are removed only after all children are done.
	 */
	private void unbindDrawables(View view) {
		if(view != null) {
			if (view instanceof ImageView)
				((ImageView)view).setImageDrawable(null);
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					unbindDrawables(((ViewGroup) view).getChildAt(i));
		        view.setBackgroundResource(0);
		    }
		}
	}
    
    
    /**
     * 각 설정 함수들 초기 실행
     */
    private void initSetting() {
    	
    	//라벨 언어 입히기 함수
		this.setLang();
		
		//page 설정 init
		this.setAlbumListSub();
		
		//event 설정 함수
		this.setEvent();
    }
    
    
    /**
     * 이벤트 설정
     */
	private void setEvent() {
		if(this.albumListSubUploadCnt == null)
			this.albumListSubUploadCnt = (TextView) findViewById(R.id.album_list_sub_upload_cnt);
		if(this.albumListSubUploadCntBack == null)
			this.albumListSubUploadCntBack = (FrameLayout) findViewById(R.id.album_list_sub_upload_cnt_back);
		//업로드 버튼
		if(this.albumListSubUploadBnt == null)
			this.albumListSubUploadBnt = (TextView) findViewById(R.id.album_list_sub_upload_bnt);
		
		// Declared final so the upload click listener below can read it.
		final ClsSetting setting = new ClsSetting(this.albumListSubCon);
		
		//actionbar background layout
		if(this.albumListSubNavigationBar == null)
			this.albumListSubNavigationBar = (RelativeLayout) findViewById(R.id.album_list_sub_back_navigation_bar);
		
		//배경색 변경
		this.albumListSubNavigationBar.setBackgroundResource(R.color.pointColor);
		
		//뒤로가기 버튼
		if(this.albumListSubBack == null)
			this.albumListSubBack = (ImageView) findViewById(R.id.album_list_sub_back_close);
		// White add term turns every channel to 255, so the back icon background draws white.
		this.albumListSubBack.getBackground().setColorFilter(
			new LightingColorFilter(
				Color.parseColor("#ffffff"),
				Color.parseColor("#ffffff")
			)
		);
		this.albumListSubBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		//업로드 버튼 클릭
		this.albumListSubUploadBnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//progress 보여주기
				photoProgress.setVisibility(View.VISIBLE);
				
				//저장된 값 밖에서 생성한 key set 형태로 저장
				Set<String> keySet = adapter.uploadCntLinkedListImagePath.keySet();
				ArrayList<String> keys = new ArrayList<String>(keySet);
				
				//업로드할 이미지 경로 배열
				ArrayList<String> imgList = new ArrayList<String>();
				//가져온 keyset 길이만큼 for문 실행
				for (int i = keys.size() - 1 ; i >= 0 ; i--) {
					//해당 key 하단 값 가져오기
					String imgPath = adapter.uploadCntLinkedListImagePath.get(keys.get(i));
					// Each selected file is media-scanned before any upload call for it.
					clsDn.mediaScan(new File(imgPath));
					
					// Album type decides the action. "login" does nothing, "join" uploads each
					// image as a profile image, and "post" collects the paths for one batch upload
					// after the loop.
					if("login".contentEquals(setting.getAlbumType())) {
					} else if("join".contentEquals(setting.getAlbumType())) {
						//profile img upload
						dnApi.setProfileImgeUpload(imgPath);
					} else if("post".contentEquals(setting.getAlbumType())) {
						//만들어진 이미지 배열에 추가
						imgList.add(imgPath);
					}
				}
				
				//post 모드
				if("post".contentEquals(setting.getAlbumType()))
					//게시물 이미지 업로드용
					dnApi.postImgeMultUpload(imgList);
				//login 모드: 업로드가 없으므로 progress 숨김
				else if("login".contentEquals(setting.getAlbumType()))
					photoProgress.post(mRunnable);
				
				
				//외부 경로
				String cacheFolder = clsDn.getCacheFolder();
				File cacheDir = new File(cacheFolder);
				// The cache folder is scanned after the uploads have been started.
				clsDn.mediaScan(cacheDir);
			}
		});
		
		
		//progress 숨김용 runnable
		this.mRunnable = new Runnable() {
			@Override
			public void run() {
				//progress 없애기
				photoProgress.setVisibility(View.GONE);
			}
		};
	}
    
    
    /**
     * 페이지 설정
     */
    private void setAlbumListSub() {
    	//디바이스에서 이미지 list 불러오기
    	JSONArray jsonArray = this.getAlbumList(this.albumListSubCon);
    	
    	// Slot buffers for one row of three. An empty value means the slot stays unset in the row
    	// object.
    	String leftImageName 		= "";
    	String leftImageFilePath	= "";
    	String leftImageFileId		= "";
    	String rightImageName 		= "";
    	String rightImageFilePath	= "";
    	String rightImageFileId		= "";
    	String centerImageName 		= "";
    	String centerImageFilePath	= "";
    	String centerImageFileId	= "";
    	
    	// The positions (1-based) of the next left, center and right image: 1, 2, 3, then 4, 5, 6,
    	// and so on.
    	int leftCnt = 1;
    	int centerCnt = 2;
    	int rightCnt = 3;
    	int dataLength = jsonArray.length();
    	//각 row당 3열 표시를 위한 for문
    	for (int i = 0; i < jsonArray.length(); i++) {
			try {
				//라인 내 파일 확인
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int l = i + 1;
				
				//맨 왼쪽 확인
				if(l == leftCnt) {
					leftImageName 		= jsonObject.getString("imageName");
					leftImageFilePath	= jsonObject.getString("imageFilePath");
					leftImageFileId		= jsonObject.getString("imageFileId");
				//맨 가운데 확인
				} else if(l == centerCnt) {
					centerImageName 		= jsonObject.getString("imageName");
					centerImageFilePath	= jsonObject.getString("imageFilePath");
					centerImageFileId	= jsonObject.getString("imageFileId");
				//맨 오른쪽 확인
				} else if(l == rightCnt){
					rightImageName 			= jsonObject.getString("imageName");
					rightImageFilePath	= jsonObject.getString("imageFilePath");
					rightImageFileId	= jsonObject.getString("imageFileId");
				}
				
				//맨 오른쪽 이거나 전체 데이터 길이 만큼 for문이 진행되어 들어 간경우
				if(l == dataLength || l == rightCnt) {
					//리스트 테이블 데이터 obj
					DnAlbumListSubData albumListSubData = new DnAlbumListSubData();
					// A slot is filled only when all three of its values are non-empty.
					if(!"".contentEquals(leftImageName) && !"".contentEquals(leftImageFilePath) && !"".contentEquals(leftImageFileId)) {
						//데이터 붙이기
						albumListSubData.setLeftImageName(leftImageName);
						albumListSubData.setLeftImageFilePath(leftImageFilePath);
						albumListSubData.setLeftImageFileId(leftImageFileId);
					}
					if(!"".contentEquals(centerImageName) && !"".contentEquals(centerImageFilePath) && !"".contentEquals(centerImageFileId)) {
						//데이터 붙이기
						albumListSubData.setCenterImageName(centerImageName);
						albumListSubData.setCenterImageFilePath(centerImageFilePath);
						albumListSubData.setCenterImageFileId(centerImageFileId);
					}
					if(!"".contentEquals(rightImageName) && !"".contentEquals(rightImageFilePath) && !"".contentEquals(rightImageFileId)) {
						//데이터 붙이기
						albumListSubData.setRightImageName(rightImageName);
						albumListSubData.setRightImageFilePath(rightImageFilePath);
						albumListSubData.setRightImageFileId(rightImageFileId);
					}
					listSubDatas.add(albumListSubData);
					
					// Buffers are reset so a short last row cannot carry images from the previous
					// row.
					leftImageName 		= "";
			    	leftImageFilePath	= "";
			    	leftImageFileId		= "";
			    	rightImageName 		= "";
			    	rightImageFilePath	= "";
			    	rightImageFileId	= "";
			    	centerImageName 		= "";
			    	centerImageFilePath	= "";
			    	centerImageFileId	= "";
				}
				
				//다음 한라인 적용
				if(l == leftCnt) {
					leftCnt = leftCnt + 3;
				} else if(l == centerCnt) {
					centerCnt = centerCnt + 3;
				} else if(l == rightCnt){
					rightCnt = rightCnt + 3;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
    	//list 객체
		listGridView = (ListView)findViewById(R.id.album_list_sub_list_grid);
		//list adapter객체
		if(adapter == null)
			adapter = new DnAlbumListSubAdapter(this, listSubDatas);
		//adopter 설정
		listGridView.setAdapter(adapter);
		
		listGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { 
            	switch (scrollState) { 
                    // On a fling the adapter's cached image arrays are emptied.
                    case SCROLL_STATE_FLING: 
                    	if(adapter.leftImgArray.size() > 0)
                    		adapter.leftImgArray.clear();
                    	if(adapter.centerImgArray.size() > 0)
                    		adapter.centerImgArray.clear();
                    	if(adapter.rightImgArray.size() > 0)
                    		adapter.rightImgArray.clear();
                        break;
                    default: 
                        break; 
                  } 
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void updateUploadCnt(int cnt) {
    	// A count of zero or less hides both the badge and the upload button, and the badge text
    	// is not updated.
    	if(cnt > 0) {
    		this.albumListSubUploadCntBack.setVisibility(View.VISIBLE);
    		this.albumListSubUploadCnt.setText(String.valueOf(cnt));
    		this.albumListSubUploadBnt.setVisibility(View.VISIBLE);
    	} else {
    		this.albumListSubUploadCntBack.setVisibility(View.GONE);
    		this.albumListSubUploadBnt.setVisibility(View.GONE);
    	}
    }
    
    
    /**
     * 선택한 폴더 내 이미지 list 가져오기
     * @param c context 객체
     * @return 이미지 정보 list
     */
    public JSONArray getAlbumList(Context c) {
    	//전 activity 에서 가져온 extra data(list path 정보 가져옴)
    	String listPath = getIntent().getStringExtra("listPath");
    	
    	//리턴 데이터
    	JSONArray result = new JSONArray();
    	// An empty path skips the query and returns an empty array.
    	if(!"".contentEquals(listPath)) {
            String columns[] = {
        		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,//사진이 있는 디렉터리(앨범이름)
        		MediaStore.Images.ImageColumns.DATA,//디렉토리 + 이름
        		MediaStore.Images.ImageColumns._ID//썸네일을 가져올때 쓰일 항목
    		};
        	
            // Matches every image whose folder path ends with listPath, newest first by datetaken,
            // with no row limit.
            Cursor mCursor = c.getContentResolver().query(
            	MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            	columns,
            	"replace(" + MediaStore.Images.ImageColumns.DATA + ", " + MediaStore.Images.ImageColumns.DISPLAY_NAME + ", '') like ? escape '\\'",    //where 절
            	new String[] {"%" + listPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")},    //selectionArgs: 폴더 경로 그대로 (\, %, _ 는 escape)
            	"datetaken DESC"
	        );

            if(mCursor != null && mCursor.getCount() > 0) {
            	mCursor.moveToFirst();//커서 위치를 첫번째 행으로 이동
            	while (!mCursor.isAfterLast()) {//true 를 리턴할때까지 반복한다.
			   		//취득한 정보 중에서 null 값이 아닌 경우에만
			   		if(mCursor.getString(0) != null && mCursor.getString(1) != null && mCursor.getString(2) != null ) {
			   			//공백 데이터가 아닌경우
			   			if(!"".contentEquals(mCursor.getString(0)) && !"".contentEquals(mCursor.getString(1)) && !"".contentEquals(mCursor.getString(2))) {
					   		try {
					   			//리턴할 json obj
					   			JSONObject jsonObj = new JSONObject();
						   		
					   			//사진이 있는 디렉터리(앨범이름)
					   			jsonObj.put("imageName", mCursor.getString(0));
					   			jsonObj.put("imageFilePath", mCursor.getString(1));
					   			//썸네일을 가져올때 쓰일 항목
					   			jsonObj.put("imageFileId", mCursor.getString(2));
					   			
					   			//리턴 데이터 적재
					   			result.put(jsonObj);
					   		} catch (JSONException e) {
					   			e.printStackTrace();
					   		}
			   			}
			   		}
			   		mCursor.moveToNext();//커서의 위치를 다음으로 이동시킨다.
            	}
            }
            if(mCursor != null)
            	mCursor.close();
    	}
        return result;
    }
    
    
    //text view, edit box, button 배열
    private void setLang() {
		String[] langTextViewList = {
			"album_list_sub_back"
		};
        TextView[] setLangText = new TextView[langTextViewList.length];
        for(int i = 0; i < langTextViewList.length; i++) {
            setLangText[i] = (TextView)findViewById(getResources().getIdentifier(langTextViewList[i], "id", this.albumListSubCon.getPackageName()));
            setLangText[i].setText(this.lang.getLang(langTextViewList[i]));
        }
    }
}
