/*
 * Binds a list of MainActivity.VideoItem to rows of a list view, each row showing the item's
 * title, solution and size text and, when image is non-empty, the picture at that URI. setData
 * must supply the list before the view calls getCount, which reads it without a null check. Rows
 * are recycled: a row is inflated once, its views are kept in a VideoItemHolder set as the view's
 * tag, and later calls reuse them.
 */
package app.daltavo.okplayer.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class VideoAdapter extends BaseAdapter {
	private static final String TAG = "VideoAdapter";

	private class VideoItemHolder {
		public TextView txtTitle;
		public TextView txtSolution;
		public TextView txtSize;
		public ImageView thumbnail;
	}

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private Context vContext;
	DisplayImageOptions options;
	ArrayList<MainActivity.VideoItem> mData;

	/**
	 * Leaves vContext and options null, so only an adapter built with the Context constructor can
	 * inflate rows.
	 */
	public VideoAdapter() {

	}

	public VideoAdapter(Context context) {
		vContext = context;
				// The thumb drawable stands in while loading, for an empty URI and on failure;
				// images are cached in memory and on disk, rotated by their EXIF data and decoded
				// as RGB_565.
				options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.thumb)
				.showImageForEmptyUri(R.drawable.thumb)
				.showImageOnFail(R.drawable.thumb)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return mData.size();
	}
	public ArrayList<MainActivity.VideoItem> getData() {
		return mData;
	}

	@Override
	public MainActivity.VideoItem getItem(int i) {
		return mData.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is simply the position, so it changes when the list is reordered.
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewgroup) {
		VideoItemHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(vContext).inflate(
					R.layout.video_img_menu, viewgroup, false);

			holder = new VideoItemHolder();

			holder.txtTitle = convertView
					.findViewById(R.id.txtTitle);
			holder.txtSolution = convertView
					.findViewById(R.id.txtSolution);
			holder.txtSize = convertView
					.findViewById(R.id.txtSize);
			holder.thumbnail = convertView
					.findViewById(R.id.imgIcon);

			convertView.setTag(holder);
		} else {
			holder =  (VideoItemHolder) convertView.getTag();
		}

		holder.txtTitle.setText(getItem(i).title);
		holder.txtSolution.setText(getItem(i).solution);
		holder.txtSize.setText(getItem(i).size);

		// The image is not cleared when image is empty, so a recycled row keeps its previous
		// picture.
		if (!StringUtils.isEmpty(getItem(i).image)){
			holder.thumbnail.setImageURI(Uri.parse(getItem(i).image));
		}
		return convertView;
	}
	
	public void setData(ArrayList<MainActivity.VideoItem> list) {
		// Only the reference is stored; the caller must call notifyDataSetChanged for the list to
		// redraw, and later edits to the same list show up after that call.
		mData = list;
	}

}
