/*
 * Fills a list of photo albums, one row per DnAlbumListData item, and opens the chosen album's
 * screen when a row is tapped. The constructor keeps the activity and list, sets up Universal
 * Image Loader, and prepares display options with a placeholder and memory and disk caching.
 * getView reuses rows through a view holder, loads the thumbnail from a local file URI, shows the
 * title and file count, and binds a click listener that passes the album path to ActAlbumListSub
 * through ClsDn.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.List;

import volley.DnLruBitmapCache;

public class DnAlbumListAdapter extends BaseAdapter{
	private Activity albumListAdapterAct = null;
	private LayoutInflater inflater = null;
	/**
	 * The list is held by reference, not copied, so changes made to it elsewhere appear here after
	 * notifyDataSetChanged.
	 */
	private List<DnAlbumListData> listDatas = null;

	private DnLruBitmapCache dnLruBitmapCache = null;
	private ClsDn dn = null;
	private DisplayImageOptions options = null;

	public DnAlbumListAdapter(Activity activity, List<DnAlbumListData> listDatas){
		// On a new instance these fields are always null, so each check always assigns its value.
		if(albumListAdapterAct==null){
			albumListAdapterAct = activity;
		}
		if(this.listDatas==null){
			this.listDatas = listDatas;
		}
		if(dnLruBitmapCache==null){
			dnLruBitmapCache = new DnLruBitmapCache();
		}
		if(dn==null){
			dn = new ClsDn(albumListAdapterAct);
		}
		if(inflater==null){
			inflater = (LayoutInflater) albumListAdapterAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// ImageLoader 작업
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(albumListAdapterAct)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// ImageLoader is a process-wide singleton; if it has already been initialised, Universal
		// Image Loader keeps the first configuration and only logs a warning.
		ImageLoader.getInstance().init(configuration);

		// The placeholder is shown while a thumbnail loads, and EXIF orientation is honoured so
		// rotated camera photos display upright.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.album_loding_mg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
	}

	@Override
	public int getCount() {
		return listDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return listDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder holders;

		// A recycled row keeps its holder in the view tag, so findViewById runs only once per
		// inflated row.
		if(convertView==null){
			convertView = inflater.inflate(R.layout.act_album_list_item, null);
			holders = new viewHolder();

			holders.albumListBtn = (LinearLayout) convertView.findViewById(R.id.album_list_btn);
			holders.thumbNail = (ImageView) convertView.findViewById(R.id.album_list_img);
			holders.title = (TextView) convertView.findViewById(R.id.album_list_subject);
			holders.albumListCnt = (TextView) convertView.findViewById(R.id.album_list_cnt);

			convertView.setTag(holders);
		} else {
			holders = (viewHolder) convertView.getTag();
		}

		final DnAlbumListData albumListData = listDatas.get(position);

		final String listPath = albumListData.getPath();
		final String imagePath = "file://"+albumListData.getFilePath();
		ImageLoader.getInstance().displayImage(imagePath, holders.thumbNail, options);
		holders.title.setText(albumListData.getTitle());
		holders.albumListCnt.setText(albumListData.getListFileCnt().toString());

		// The listener is replaced on each bind, so a recycled row opens the album of its current
		// position and not of an earlier one.
		holders.albumListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("listPath", listPath);
				dn.moveActivityDatas(albumListAdapterAct, ActAlbumListSub.class, map);
				// The slide-in transition is applied right after the new activity is started, so
				// it replaces the default animation for that start.
				albumListAdapterAct.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_hold);
			}
		});

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// These two overrides keep BaseAdapter's single view type, so every row uses the same
		// layout and any recycled view fits any position.
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	/**
	 * Caches the four views of one row so that rebinding does not search the layout again.
	 */
	private class viewHolder{
		LinearLayout albumListBtn;
		ImageView thumbNail;
		TextView title;
		TextView albumListCnt;

		viewHolder(){
			this.albumListBtn = null;
			this.thumbNail = null;
			this.title = null;
			this.albumListCnt = null;
		}
	}
}
