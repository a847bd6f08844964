/*
 * Shows local images as rows of three square thumbnails, each with a check box, and keeps the
 * numbered order in which the user picks them. getView binds one DnAlbumListSubData row to the
 * left, center and right cells, loads each file through the shared ImageLoader and restores each
 * box from per-position check state. A box change goes through checkedListener to setCheckList,
 * which updates the selection maps, renumbers the badges in pick order, rebinds the list, undoes a
 * pick past the limit and reports the count to ActAlbumListSub. The constructor must run first, as
 * it builds the maps, the loader setup and the cell size.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DnAlbumListSubAdapter extends BaseAdapter {

	/**
	 * Holds the views of one row's three cells: the square background, thumbnail, check box, badge
	 * background, badge number text, and an ImageAware wrapping the thumbnail.
	 */
	private class viewHolder
	{

		RelativeLayout albumListSubItemImgBackLeft = null;
		ImageView albumListSubItemImgLeft = null;
		CheckBox albumListSubItemCheckLeft = null;
		FrameLayout albumListSubUploadCntBackLeft = null;
		TextView albumListSubUploadCntLeft = null;
		ImageAware imageAwareLeft = null;

		RelativeLayout albumListSubItemImgBackCenter = null;
		ImageView albumListSubItemImgCenter = null;
		CheckBox albumListSubItemCheckCenter = null;
		FrameLayout albumListSubUploadCntBackCenter = null;
		TextView albumListSubUploadCntCenter = null;
		ImageAware imageAwareCenter = null;

		RelativeLayout albumListSubItemImgBackRight = null;
		ImageView albumListSubItemImgRight = null;
		CheckBox albumListSubItemCheckRight = null;
		FrameLayout albumListSubUploadCntBackRight = null;
		TextView albumListSubUploadCntRight = null;
		ImageAware imageAwareRight = null;
	}

	/**
	 * Static, so it holds the holder of whichever row getView handled last; setImgLayout reads it,
	 * so it must be set before that call.
	 */
	public static viewHolder viewHolder = null;

	/**
	 * Cells per row; the cell side is the screen width divided by this.
	 */
	public static int listGridCnt = 3;
	/**
	 * File id to file path of each selected image, in pick order; the constructor replaces it with
	 * an empty map.
	 */
	public static LinkedHashMap<String, String> uploadCntLinkedListImagePath = null;
	public static ArrayList<String> leftImgArray = new ArrayList<String>();
	public static ArrayList<String> centerImgArray = new ArrayList<String>();
	public static ArrayList<String> rightImgArray = new ArrayList<String>();

	public Activity albumListSubAdapterAct = null;

	private ActAlbumListSub albumListSubAct = null;
	private List<DnAlbumListSubData> listSubDatas = null;
	private ClsDn dn = null;

	private DisplayImageOptions options = null;

	/**
	 * Row position to a map of file id to checked state for that row's cells.
	 */
	private HashMap<Integer, HashMap<String, Boolean>> isCheckListArray = null;
	/**
	 * File id to the badge background of the cell that last showed that file; entries are
	 * overwritten on each bind.
	 */
	private HashMap<String, FrameLayout> uploadCntBackList = null;
	private HashMap<String, TextView> uploadCntList = null;
	/**
	 * Selected file ids in pick order, each with its badge text; its size is the selection count.
	 */
	private LinkedHashMap<String, TextView> uploadCntLinkedList = null;
	/**
	 * File id to path for every cell bound so far, used to copy the path into
	 * uploadCntLinkedListImagePath on selection.
	 */
	private LinkedHashMap<String, String> uploadCntLinkedListImageArray = null;
	/**
	 * File id to the number shown on its badge, as a string.
	 */
	private LinkedHashMap<String, String> uploadCnt = null;

	private int layoutSize = 0;
	/**
	 * Selection limit: 20, or 1 when the album type is "join".
	 */
	private int maxUploadCnt = 20;

	private ClsSetting setting = null;

	public DnAlbumListSubAdapter(Activity activity, List<DnAlbumListSubData> listSubDatas) {
		if (setting == null) {
			setting = new ClsSetting(activity);
		}

		if ("join".contentEquals(setting.getAlbumType())) {
			maxUploadCnt = 1;
		}

		albumListSubAdapterAct = activity;

		if (this.listSubDatas == null) {
			this.listSubDatas = listSubDatas;
		}

		if (dn == null) {
			dn = new ClsDn(albumListSubAdapterAct);
		}

		albumListSubAct = ActAlbumListSub.albumListSubAct;

		isCheckListArray = new HashMap<Integer, HashMap<String, Boolean>>();
		uploadCntBackList = new HashMap<String, FrameLayout>();
		uploadCntList = new HashMap<String, TextView>();
		uploadCntLinkedList = new LinkedHashMap<String, TextView>();
		uploadCntLinkedListImageArray = new LinkedHashMap<String, String>();
		uploadCntLinkedListImagePath = new LinkedHashMap<String, String>();
		uploadCnt = new LinkedHashMap<String, String>();

		// The loader is a process-wide singleton; this setup uses nine threads at lowered
		// priority, newest requests first, one cached size per image in memory and a 50 MB disk
		// cache with MD5 file names.
		ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(
				albumListSubAdapterAct)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(9)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheSize(50 * 1024 * 1024).build();
		ImageLoader.getInstance().init(imageLoaderConfiguration);

		// Screen width split into equal squares, e.g. 1080 px / 3 = 360 px per cell.
		layoutSize = getImgSize(listGridCnt);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.album_loding_mg) // 로딩 중에 표시할 이미지
				.cacheInMemory(true) // 메모리에 캐쉬 기능
				.cacheOnDisk(true) // 파일에 캐쉬 기능
				.considerExifParams(true).build();
	}

	@Override
	public int getCount() {
		return listSubDatas.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DnAlbumListSubData albumListSubData = listSubDatas.get(position);

		// Only a newly inflated row gets its views looked up and its cells resized; a recycled row
		// reuses the holder stored in its tag.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) albumListSubAdapterAct
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			viewHolder = new viewHolder();

			convertView = layoutInflater.inflate(
					R.layout.act_album_list_sub_item, parent, false);

			viewHolder.albumListSubItemImgBackLeft = (RelativeLayout) convertView
					.findViewById(R.id.album_list_sub_item_img_back_left);
			viewHolder.albumListSubItemImgLeft = (ImageView) convertView
					.findViewById(R.id.album_list_sub_item_img_left);
			viewHolder.albumListSubItemCheckLeft = (CheckBox) convertView
					.findViewById(R.id.album_list_sub_item_check_left);
			viewHolder.albumListSubUploadCntBackLeft = (FrameLayout) convertView
					.findViewById(R.id.album_list_sub_upload_cnt_back_left);
			viewHolder.albumListSubUploadCntLeft = (TextView) convertView
					.findViewById(R.id.album_list_sub_upload_cnt_left);
			viewHolder.imageAwareLeft = new ImageViewAware(
					viewHolder.albumListSubItemImgLeft, false);

			viewHolder.albumListSubItemImgBackCenter = (RelativeLayout) convertView
					.findViewById(R.id.album_list_sub_item_img_back_center);
			viewHolder.albumListSubItemImgCenter = (ImageView) convertView
					.findViewById(R.id.album_list_sub_item_img_center);
			viewHolder.albumListSubItemCheckCenter = (CheckBox) convertView
					.findViewById(R.id.album_list_sub_item_check_center);
			viewHolder.albumListSubUploadCntBackCenter = (FrameLayout) convertView
					.findViewById(R.id.album_list_sub_upload_cnt_back_center);
			viewHolder.albumListSubUploadCntCenter = (TextView) convertView
					.findViewById(R.id.album_list_sub_upload_cnt_center);
			viewHolder.imageAwareCenter = new ImageViewAware(
					viewHolder.albumListSubItemImgCenter, false);

			viewHolder.albumListSubItemImgBackRight = (RelativeLayout) convertView
					.findViewById(R.id.album_list_sub_item_img_back_right);
			viewHolder.albumListSubItemImgRight = (ImageView) convertView
					.findViewById(R.id.album_list_sub_item_img_right);
			viewHolder.albumListSubItemCheckRight = (CheckBox) convertView
					.findViewById(R.id.album_list_sub_item_check_right);
			viewHolder.albumListSubUploadCntBackRight = (FrameLayout) convertView
					.findViewById(R.id.album_list_sub_upload_cnt_back_right);
			viewHolder.albumListSubUploadCntRight = (TextView) convertView
					.findViewById(R.id.album_list_sub_upload_cnt_right);
			viewHolder.imageAwareRight = new ImageViewAware(
					viewHolder.albumListSubItemImgRight, false);

			setImgLayout(layoutSize);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (viewHolder) convertView.getTag();
		}

		// The first bind of a position marks all three of its files unchecked; later binds keep
		// the stored state.
		if (!isCheckListArray.containsKey(position)) {
			HashMap<String, Boolean> checkList = new HashMap<String, Boolean>();

			checkList.put(albumListSubData.getLeftImageFileId(), false);
			checkList.put(albumListSubData.getCenterImageFileId(), false);
			checkList.put(albumListSubData.getRightImageFileId(), false);

			isCheckListArray.put(position, checkList);
		}

		if (!uploadCntBackList.containsKey(position)) {
			uploadCntBackList.put(albumListSubData.getLeftImageFileId(),
					viewHolder.albumListSubUploadCntBackLeft);
			uploadCntBackList.put(albumListSubData.getCenterImageFileId(),
					viewHolder.albumListSubUploadCntBackCenter);
			uploadCntBackList.put(albumListSubData.getRightImageFileId(),
					viewHolder.albumListSubUploadCntBackRight);
		}

		if (!uploadCntList.containsKey(position)) {
			uploadCntList.put(albumListSubData.getLeftImageFileId(),
					viewHolder.albumListSubUploadCntLeft);
			uploadCntList.put(albumListSubData.getCenterImageFileId(),
					viewHolder.albumListSubUploadCntCenter);
			uploadCntList.put(albumListSubData.getRightImageFileId(),
					viewHolder.albumListSubUploadCntRight);
		}

		// Every bind records id-to-path, so a file shown once can later be selected by id.
		uploadCntLinkedListImageArray.put(albumListSubData.getLeftImageFileId(), albumListSubData.getLeftImageFilePath());
		uploadCntLinkedListImageArray.put(albumListSubData.getCenterImageFileId(), albumListSubData.getCenterImageFilePath());
		uploadCntLinkedListImageArray.put(albumListSubData.getRightImageFileId(), albumListSubData.getRightImageFilePath());

		Boolean isCheck = false;
		HashMap<String, Boolean> isCheckList = isCheckListArray.get(position);
		// one tag map is shared by all three check boxes of the row
		HashMap<String, Object> tagMap = new HashMap<String, Object>();
		String imagePath = "";

		// Each cell is hidden first, so a recycled row never keeps an image from its earlier
		// position when this row's path is null or empty.
		viewHolder.albumListSubItemImgBackLeft.setVisibility(View.GONE);
		if (albumListSubData.getLeftImageFilePath() != null
				&& !"".contentEquals(albumListSubData.getLeftImageFilePath())) {
			viewHolder.albumListSubItemImgBackLeft.setVisibility(View.VISIBLE);

			imagePath = "file://" + albumListSubData.getLeftImageFilePath();

			tagMap.put("pos", position);
			tagMap.put("albumListSubUploadCnt",
					viewHolder.albumListSubUploadCntLeft);

			ImageLoader.getInstance().displayImage(imagePath,
					viewHolder.albumListSubItemImgLeft, options);

			// The listener is attached before setChecked, so if a recycled box's state differs
			// from the stored one, setCheckList runs with this position's stored value.
			viewHolder.albumListSubItemCheckLeft
					.setOnCheckedChangeListener(checkedListener);
			viewHolder.albumListSubItemCheckLeft.setTag(tagMap);

			leftImgArray.add(imagePath);

			isCheck = isCheckList.get(albumListSubData.getLeftImageFileId());
			viewHolder.albumListSubItemCheckLeft.setChecked(isCheck);
			uploadCntBackList.get(albumListSubData.getLeftImageFileId())
					.setVisibility(isCheck ? View.VISIBLE : View.GONE);
			if (isCheck) {
				viewHolder.albumListSubUploadCntLeft.setText(uploadCnt
						.get(albumListSubData.getLeftImageFileId()));
			}
		}

		viewHolder.albumListSubItemImgBackCenter.setVisibility(View.GONE);
		if (albumListSubData.getCenterImageFilePath() != null
				&& !"".contentEquals(albumListSubData.getCenterImageFilePath())) {
			viewHolder.albumListSubItemImgBackCenter.setVisibility(View.VISIBLE);

			imagePath = "file://" + albumListSubData.getCenterImageFilePath();

			tagMap.put("pos", position);
			tagMap.put("albumListSubUploadCnt",
					viewHolder.albumListSubUploadCntCenter);

			ImageLoader.getInstance().displayImage(imagePath,
					viewHolder.albumListSubItemImgCenter, options);

			viewHolder.albumListSubItemCheckCenter
					.setOnCheckedChangeListener(checkedListener);
			viewHolder.albumListSubItemCheckCenter.setTag(tagMap);

			centerImgArray.add(imagePath);

			isCheck = isCheckList.get(albumListSubData.getCenterImageFileId());
			viewHolder.albumListSubItemCheckCenter.setChecked(isCheck);
			uploadCntBackList.get(albumListSubData.getCenterImageFileId())
					.setVisibility(isCheck ? View.VISIBLE : View.GONE);
			if (isCheck) {
				viewHolder.albumListSubUploadCntCenter.setText(uploadCnt
						.get(albumListSubData.getCenterImageFileId()));
			}
		}

		viewHolder.albumListSubItemImgBackRight.setVisibility(View.GONE);
		if (albumListSubData.getRightImageFilePath() != null
				&& !"".contentEquals(albumListSubData.getRightImageFilePath())) {
			viewHolder.albumListSubItemImgBackRight.setVisibility(View.VISIBLE);

			imagePath = "file://" + albumListSubData.getRightImageFilePath();

			tagMap.put("pos", position);
			tagMap.put("albumListSubUploadCnt",
					viewHolder.albumListSubUploadCntRight);

			ImageLoader.getInstance().displayImage(imagePath,
					viewHolder.albumListSubItemImgRight, options);

			viewHolder.albumListSubItemCheckRight
					.setOnCheckedChangeListener(checkedListener);
			viewHolder.albumListSubItemCheckRight.setTag(tagMap);

			rightImgArray.add(imagePath);

			isCheck = isCheckList.get(albumListSubData.getRightImageFileId());
			viewHolder.albumListSubItemCheckRight.setChecked(isCheck);
			uploadCntBackList.get(albumListSubData.getRightImageFileId())
					.setVisibility(isCheck ? View.VISIBLE : View.GONE);
			if (isCheck) {
				viewHolder.albumListSubUploadCntRight.setText(uploadCnt
						.get(albumListSubData.getRightImageFileId()));
			}
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return listSubDatas.get(position);
	}

	/**
	 * Finds the row from the "pos" tag and picks the file id by which of the three box ids fired.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			HashMap<String, Object> tagMap = (HashMap<String, Object>) v.getTag();
			int pos = Integer.valueOf(tagMap.get("pos").toString());

			DnAlbumListSubData albumListSubData = listSubDatas.get(pos);

			switch (v.getId()) {
				case R.id.album_list_sub_item_check_left:
					setCheckList(isChecked, albumListSubData.getLeftImageFileId(), pos, v);
					break;
				case R.id.album_list_sub_item_check_center:
					setCheckList(isChecked, albumListSubData.getCenterImageFileId(), pos, v);
					break;
				case R.id.album_list_sub_item_check_right:
					setCheckList(isChecked, albumListSubData.getRightImageFileId(), pos, v);
					break;
			}
		}
	};

	/**
	 * Each call adds or drops one file id and then numbers every selected id from 1 in pick order.
	 */
	private void setCheckList(Boolean isChecked, String key, Integer pos, CompoundButton v) {
		HashMap<String, Boolean> isCheckList = isCheckListArray.get(pos);
		isCheckList.put(key, isChecked);
		isCheckListArray.put(pos, isCheckList);

		// In "join" mode the badge is not shown on a click.
		if (!"join".contentEquals(setting.getAlbumType())) {
			uploadCntBackList.get(key).setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}

		int sizeBefore = uploadCnt.size();

		// Putting a key only when absent keeps its first pick slot if the box fires again while
		// already selected.
		if (isChecked) {
			if (!uploadCntLinkedList.containsKey(key)) {
				uploadCntLinkedList.put(key, uploadCntList.get(key));
				uploadCntLinkedListImagePath.put(key, uploadCntLinkedListImageArray.get(key));
			}
		} else {
			uploadCntLinkedList.remove(key);
			uploadCnt.remove(key);
			uploadCntLinkedListImagePath.remove(key);
		}

		int sizeAfter = uploadCnt.size();
		int i = 1;
		int checkListCnt = uploadCntLinkedList.size();

		// renumber selections in order; relabel all after a removal
		for (Map.Entry<String, TextView> entry : uploadCntLinkedList.entrySet()) {
			if (!uploadCnt.containsKey(entry.getKey())) {
				entry.getValue().setText(String.valueOf(i));
			} else {
				if (sizeBefore > sizeAfter) {
					entry.getValue().setText(String.valueOf(i));
				}
			}

			uploadCnt.put(entry.getKey(), String.valueOf(i));
			i++;
		}
		// A stored badge may belong to a recycled row that now shows another file, so the shown
		// rows are bound again and take their numbers from uploadCnt.
		notifyDataSetChanged();

		// Over the limit, the new selection is undone. setChecked(false) does not re-enter the
		// listener while it runs, so the key is dropped here from the order, its number and its
		// path, as an unselect does.
		if (checkListCnt > maxUploadCnt) {
			checkListCnt = maxUploadCnt;

			v.setChecked(false);
			uploadCntBackList.get(key).setVisibility(View.GONE);
			isCheckList.put(key, false);

			if (uploadCntLinkedList.containsKey(key)) {
				uploadCntLinkedList.remove(key);
			}
			uploadCnt.remove(key);
			uploadCntLinkedListImagePath.remove(key);

			ClsLang lang = new ClsLang(albumListSubAdapterAct);
			ClsDn.showToast(albumListSubAdapterAct, maxUploadCnt + lang.getLang("max_upload_cnt"));
		}

		albumListSubAct.updateUploadCnt(checkListCnt);
	}

	/**
	 * Returns the screen width in pixels divided by cnt; a cnt of zero throws ArithmeticException.
	 */
	public int getImgSize(int cnt) {
		DisplayMetrics dm = new DisplayMetrics();

		albumListSubAdapterAct.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int widthPixels = dm.widthPixels;

		return widthPixels / cnt;
	}

	/**
	 * Makes all three cell backgrounds of the row in viewHolder squares of size pixels.
	 */
	public void setImgLayout(int size) {
		android.view.ViewGroup.LayoutParams layoutParamsLeft = viewHolder.albumListSubItemImgBackLeft.getLayoutParams();
		android.view.ViewGroup.LayoutParams layoutParamsCenter = viewHolder.albumListSubItemImgBackCenter.getLayoutParams();
		android.view.ViewGroup.LayoutParams layoutParamsRight = viewHolder.albumListSubItemImgBackRight.getLayoutParams();

		layoutParamsLeft.width = size;
		layoutParamsLeft.height = size;

		layoutParamsCenter.width = size;
		layoutParamsCenter.height = size;

		layoutParamsRight.width = size;
		layoutParamsRight.height = size;

		viewHolder.albumListSubItemImgBackLeft.setLayoutParams(layoutParamsLeft);
		viewHolder.albumListSubItemImgBackCenter.setLayoutParams(layoutParamsCenter);
		viewHolder.albumListSubItemImgBackRight.setLayoutParams(layoutParamsRight);
	}

}
