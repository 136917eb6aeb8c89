package com.cylazo.penmemo.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.cylazo.penmemo.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

/**
 * class MapItemizedOverlay Gets GPS Position of src and destination
 */
public class MapItemizedOverlay extends ItemizedOverlay<OverlayItem>{
	/**
	 *  Originated from src mode - to get the GPS Position of src  
	 */
	public static final int SRC_MODE = 1000;
	
	/**
	 *  Originated from dest mode - to get the GPS Position of dest 
	 */
	public static final int DEST_MODE = 1001;
	
	private Context context;
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>(); 
	private int mode;
	private OverlayItem src, dst;
	private float downX = 0;
	private float downY = 0;
	private OnPositionSelectListener listener;
	
	/**
	 * OnPositionSelectListener - interface that provides method to get touched GeoPoint 
	 */
	public interface OnPositionSelectListener{
		/**
		 *  delivers the touched GPS Position (GeoPoint)
		 */
		void onPositionSelect(GeoPoint gp);
	}
	/**
	 * Constructor
	 */
	public MapItemizedOverlay(Drawable dr, Context context) {
		super(dr);
		this.context = context;
		// ItemizedOverlay needs populate() after every change to items, including the initial
		// empty state, before size() and createItem() are relied on.
		populate();
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}
	
	@Override
	public int size(){
		return items.size();
	}
	
	/**
	 * Always returns false, so the map still receives the gesture for panning and zooming.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// If the current mode is SRC_MODE or DEST_MODE, a marker is marked at the point
		// where the user touches the map view and its GPS position is passed to the listener
		if(mode == SRC_MODE || mode == DEST_MODE){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				downX = event.getX();
				downY = event.getY();
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				Projection pro = mapView.getProjection();
				float x = event.getX();
				float y = event.getY();
				// Only a tap without significant movement places a marker; scrolling is ignored
				if(x < (downX + 10.0f) && x > (downX - 10.0f) && y < (downY + 10.0f) && y > (downY - 10.0f)){
					GeoPoint gp = pro.fromPixels((int) event.getX(), (int) event.getY());
					if(mode == SRC_MODE){
						OverlayItem oi = new OverlayItem(gp, "SRC", "SRC_POS");
						Drawable marker = context.getResources().getDrawable(R.drawable.ic_map_pin_s);
						// A 32x42 pin whose bottom centre sits on the geo point.
						marker.setBounds(-16, -42, 16, 0);
						oi.setMarker(marker);
						// At most one source marker exists; the previous one is removed before the
						// new one is added.
						if(src != null){
							items.remove(src);
						}
						src = oi;
						items.add(src);
						if(listener != null){
							listener.onPositionSelect(gp);
						}
					}else if(mode == DEST_MODE){
						OverlayItem oi = new OverlayItem(gp, "DEST", "DEST_POS");
						Drawable marker = context.getResources().getDrawable(R.drawable.ic_map_pin_e);
						marker.setBounds(-16, -42, 16, 0);
						oi.setMarker(marker);
						if(dst != null){
							items.remove(dst);
						}
						dst = oi;
						items.add(dst);
						if(listener != null){
							listener.onPositionSelect(gp);
						}
					}
					// Re-reads items so the new marker is drawn and tappable.
					populate();
				}
				// Reset after every release; a release without a preceding press is compared
				// against (0,0).
				downX = 0;
				downY = 0;
			}
		}
		return false;
	}
	/* 
	 * If item is set to SERCHED_SPOT, this method shows a popup dialog
	 * that provides a menu to mark the src or dest position.
	 * *SERCHED_SPOT : search result that will be appeared in the map view
	 */
	@Override
	protected boolean onTap(int i) {
		final OverlayItem item = items.get(i);
		final GeoPoint gp = item.getPoint();
		// Only search results open the dialog. Other items do nothing, but the tap is still
		// consumed because the method returns true.
		if("SERCHED_SPOT".equals(item.getTitle())){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getText(R.string.searched_spot));
			builder.setMessage(item.getSnippet());
			// The positive button sets the source and the negative button the destination, each
			// replacing any earlier marker of that kind.
			builder.setPositiveButton(R.string.map_src_pos, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
					OverlayItem oi = new OverlayItem(gp, "SRC", "SRC_POS");
					Drawable marker = context.getResources().getDrawable(R.drawable.ic_map_pin_s);
					marker.setBounds(-16, -42, 16, 0);
					oi.setMarker(marker);
					if(src != null){
						items.remove(src);
					}
					src = oi;
					items.add(src);
					if(listener != null){
						listener.onPositionSelect(gp);
					}
					
					populate();
				}
			});
			builder.setNegativeButton(R.string.map_dest_pos, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					OverlayItem oi = new OverlayItem(gp, "DEST", "DEST_POS");
					Drawable marker = context.getResources().getDrawable(R.drawable.ic_map_pin_e);
					marker.setBounds(-16, -42, 16, 0);
					oi.setMarker(marker);
					if(dst != null){
						items.remove(dst);
					}
					dst = oi;
					items.add(dst);
					if(listener != null){
						listener.onPositionSelect(gp);
					}
					
					populate();
				}
			});
			builder.show();
		}
		return true;
	}
	
	@Override
	protected int getIndexToDraw(int drawingOrder) {
		// Any drawing order at or beyond the current item count is mapped to index 0.
		return (drawingOrder < items.size()) ? 
				super.getIndexToDraw(drawingOrder) : 0;
	}
	public void setMode(int _mode){
		mode = _mode;
	}
	
	public int getMode(){
		return mode;
	}
	
	/**
	 * Returns the first item titled "SRC", or null when no source has been set.
	 */
	public GeoPoint getSrcGP(){
		for(OverlayItem oi : items){
			if(oi.getTitle().equals("SRC")){
				return oi.getPoint();
			}
		}
		return null;
	}
	
	public GeoPoint getDestGP(){
		for(OverlayItem oi : items){
			if(oi.getTitle().equals("DEST")){
				return oi.getPoint();
			}
		}
		return null;
	}
	
	public void clearMarkers(){
		items.clear();
		if(src != null){
			src = null;
		}
		if(dst != null){
			dst = null;
		}
		// The focused index referred to items that are now gone, so it is cleared before
		// populate().
		setLastFocusedIndex(-1);
		populate();
	}
	
	public void setOnPositionSelectListener(OnPositionSelectListener ops){
		listener = ops;
	}
	/**
	 * Replaces all previous search results, keeping the current source and destination markers at
	 * the front of the list.
	 */
	public void insertSearchResult(ArrayList<OverlayItem> arr){
		if(!items.isEmpty()){
			items.clear();
			setLastFocusedIndex(-1);
		}
		if(src != null){
			items.add(src);
		}
		if(dst != null){
			items.add(dst);
		}
		items.addAll(arr);
		populate();
	}
	
	/**
	 * After this call the overlay must not be used, since items and context are null.
	 */
	public void dispose() {
		items.clear();
		items = null;
		context = null;
	}
}
