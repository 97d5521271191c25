/*
 * Builds a popup strip of attachment choices shown as icons in a Gallery that appears to loop
 * without end. Left and right arrow images step the selection. The menuLabels and menuActions
 * lists are filled in step, so the same index gives an item's icon and its action code. The
 * adapter reports Integer.MAX_VALUE items and maps each position back onto the icons by modulo.
 * Gallery item clicks go through a WrappedItemClickListener built on this menu, and a listener can
 * be set with setOnItemClickListener.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.ArrayList;

import unnamed.ResourceConfig;

public class SAttachmentMenu implements View.OnClickListener {
    private Context context;

    /**
     * Drawable ids, index-aligned with menuActions; both lists must get the same number of entries
     * in the same order.
     */
    private ArrayList<Integer> menuLabels = new ArrayList<Integer>(16);
    private PopupWindow popupWindow;
    private Gallery gallery;
    private GalleryAdapter adapter;
    private float density;
    ArrayList<Integer> menuActions = new ArrayList<Integer>(16);

    private boolean advancedMode; // 显示高级选项
    private int appVersion;
    AdapterView.OnItemClickListener itemClickListener;
    private boolean noVoice = false;
    private boolean noGallery = false;

    /**
     * The constructor arguments decide which items appear. vcard, whale, face, paint and phrases
     * are always present. Audio-to-text needs advancedMode or appVersion at least 8, holiday needs
     * advancedMode, gallery and photo need noGallery false, and voice needs noVoice false, giving
     * 5 to 10 items.
     */
    public SAttachmentMenu(Context context, boolean advancedMode,
            int appVersion, boolean noVoice, boolean noGallery) {
        this.noVoice = noVoice;
        this.noGallery = noGallery;
        init(context, advancedMode, appVersion);
    }

    private void init(Context context, boolean advancedMode, int appVersion) {
        this.context = context;
        this.advancedMode = advancedMode;
        this.appVersion = appVersion;
        density = context.getResources().getDisplayMetrics().density;
        // Popup height of 70 density-independent units; at density 1.5 this is 105 px.
        int height = (int) (70 * density);
        ResourceConfig rconfig = ResourceConfig.getInstance(this.context.getApplicationContext());
        menuLabels.add(rconfig.getDrawableId("menu_item_vcard"));
        menuActions.add(5);
        menuLabels.add(rconfig.getDrawableId("menu_item_whale"));
        menuActions.add(8);
        if (this.advancedMode || this.appVersion >= 8) {
            menuLabels.add(rconfig.getDrawableId("menu_item_audio_to_text"));
            menuActions.add(9);
        }
        if (this.advancedMode) {
            menuLabels.add(rconfig.getDrawableId("menu_item_holiday"));
            menuActions.add(7);
        }
        menuLabels.add(rconfig.getDrawableId("menu_item_face"));
        menuActions.add(0);
        menuLabels.add(rconfig.getDrawableId("menu_item_paint"));
        menuActions.add(1);
        if (!noGallery) {
            menuLabels.add(rconfig.getDrawableId("menu_item_gallery"));
            menuActions.add(3);
            menuLabels.add(rconfig.getDrawableId("menu_item_photo"));
            menuActions.add(4);
        }
        if (!noVoice) {
            menuLabels.add(rconfig.getDrawableId("menu_item_voice"));
            menuActions.add(2);
        }
        menuLabels.add(rconfig.getDrawableId("menu_item_phrases"));
        menuActions.add(6);

        RelativeLayout layout = new RelativeLayout(this.context);
        layout.setBackgroundResource(rconfig.getDrawableId("gallery_bg"));

        ImageView lv = new ImageView(this.context);
        lv.setImageResource(rconfig.getDrawableId("left_arrow"));
        // Ids 1 and 2 identify the arrows both in onClick and in the gallery's RIGHT_OF and
        // LEFT_OF rules.
        lv.setId(1);
        lv.setOnClickListener(this);

        ImageView rv = new ImageView(this.context);
        rv.setImageResource(rconfig.getDrawableId("right_arrow"));
        rv.setId(2);
        rv.setOnClickListener(this);

        gallery = new Gallery(this.context);
        adapter = new GalleryAdapter(context);
        gallery.setAdapter(adapter);
        gallery.setSpacing((int) (4 * density));
        // Starting in the middle of the huge count lets the user scroll either way. With 10 items,
        // 1073741823 % 10 puts icon index 3 in front first; with 8 items it is index 7.
        gallery.setSelection(Integer.MAX_VALUE / 2);
        gallery.setOnItemClickListener(new WrappedItemClickListener(this));

        LayoutParams lvlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT);
        lvlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lvlp.rightMargin = (int) (8 * density);
        lvlp.leftMargin = (int) (8 * density);

        LayoutParams rvlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT);
        rvlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rvlp.rightMargin = (int) (8 * density);
        rvlp.leftMargin = (int) (8 * density);

        LayoutParams galleryLP = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        // The gallery fills the space between the two arrows, with 5-unit margins on each side.
        galleryLP.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        galleryLP.addRule(RelativeLayout.RIGHT_OF, 1);
        galleryLP.addRule(RelativeLayout.LEFT_OF, 2);
        galleryLP.leftMargin = (int) (5 * density);
        galleryLP.rightMargin = (int) (5 * density);

        layout.addView(lv, lvlp);
        layout.addView(gallery, galleryLP);
        layout.addView(rv, rvlp);

        // Focusable so the popup takes input focus while shown.
        popupWindow = new PopupWindow(layout, LayoutParams.FILL_PARENT, height);
        popupWindow.setBackgroundDrawable(rconfig.getDrawable("shape_exp_bg"));
        popupWindow.setFocusable(true);
    }

    /**
     * Shows below the anchor only when not already showing. After dismiss the window is null, so
     * this does nothing; a new menu must be built to show again.
     */
    public void showAt(View anchor) {
        if (popupWindow != null && !popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchor);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public boolean isShowing() {
        return (popupWindow != null) ? popupWindow.isShowing() : false;
    }

    /**
     * Drops the window, gallery and adapter, so this instance cannot be shown again.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
        gallery = null;
        adapter = null;
    }

    /**
     * The left arrow (id 1) moves the selection one back and the right arrow (id 2) one forward;
     * any other view id reselects the current position.
     */
    public void onClick(View v) {
        int item = gallery.getSelectedItemPosition();
        switch (v.getId()) {
        case 1:
            item--;
            break;
        case 2:
            if (item >= Integer.MAX_VALUE) {
                item = Integer.MAX_VALUE / 2;
            } else {
                item++;
            }
            break;
        default:
            break;
        }
        item %= Integer.MAX_VALUE;
        gallery.setSelection(item);
    }

    /**
     * Reports an effectively endless item count so the gallery can scroll in either direction;
     * positions are folded back onto menuLabels by modulo.
     */
    public class GalleryAdapter extends BaseAdapter {
        private Context context;

        public GalleryAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return Integer.MAX_VALUE;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled GalleryItemView when one is given. The position is reduced modulo the
         * number of icons, so position 12 with 10 icons shows icon 2.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            GalleryItemView view;
            if (convertView != null) {
                view = (GalleryItemView) convertView;
            } else {
                view = new GalleryItemView(context);
            }
            position %= menuLabels.size();
            view.setImage(menuLabels.get(position));
            return view;
        }
    }

    /**
     * Vertical, centred container holding a single image view sized to its content.
     */
    public class GalleryItemView extends LinearLayout {
        private ImageView imageView;

        public GalleryItemView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);
            imageView = new ImageView(context);
            addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Resets adjustViewBounds on every bind so the image keeps its aspect ratio inside the
         * wrap-content bounds.
         */
        public void setImage(int resId) {
            imageView.setImageResource(resId);
            imageView.setAdjustViewBounds(true);
        }
    }
}
