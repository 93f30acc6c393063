/*
 * A dropdown control: a FrameLayout showing the selected label and an arrow, which opens a list in
 * a PopupWindow when tapped. setList takes entries of (drawable resource id or -1, label), copies
 * the labels into items and resets the selection to 0. toggleDropdown builds the popup lazily,
 * then shows or dismisses it while rotating the arrow, whose icon is swapped when the animation
 * ends. Row taps report only the position to the OnItemClickListener; the spinner itself neither
 * changes the selection nor closes the popup. setParentView must be called before the first open,
 * because opening reads the parent's scroll offset.
 */
package id.co.quavinia.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

@SuppressLint({"ClickableViewAccessibility", "UseSparseArrays", "InflateParams"})
public class JSpinner extends FrameLayout {

    // Each key is a drawable resource id for the row icon, or -1 for none; items holds the values
    // in the same order.
    private List<Map.Entry<Integer,String>> entries;
    private LayoutInflater inflater;

    private JTextView selectedText;
    private OnItemClickListener itemClickListener;
    private ImageView arrowImage;
    private PopupWindow popupWindow;
    private Animation expandAnimation, collapseAnimation;
    private View parentView;
    private View.OnClickListener spinnerClickListener;

    private List<String> items;
    // Set only through setSelection, which setList calls with 0, so the check mark always sits on
    // the first row.
    private int selectedPosition;

    @SuppressLint("InflateParams")
    public JSpinner(Context context) {
        super(context);
        init(context);
    }

    public JSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setPadding(0, 0, 0, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
        entries = new ArrayList<>();

        // Inflated with no root, so its layout params are set explicitly.
        View mainView = LayoutInflater.from(context).inflate(R.layout.spinner_custom_layout, null);
        mainView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        selectedText = (JTextView) mainView.findViewById(R.id.txtOptionCat);
        arrowImage = (ImageView) mainView.findViewById(R.id.imgDropdown);

        addView(mainView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDropdown();
            }
        });
    }

    // When the rotation ends, the arrow shows the up icon if the list opened and the down icon if
    // it closed, and both animation fields are cleared.
    private Animation.AnimationListener createAnimationListener(final boolean expanded, final ImageView theArrow) {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (expanded) {
                    theArrow.setImageResource(R.drawable.btn_setting_arrow_up);
                } else {
                    theArrow.setImageResource(R.drawable.btn_setting_arrow_dn);
                }
                expandAnimation = collapseAnimation = null;
            }
        };
    }

    // Replaces the default click handler: the dropdown toggles first, then the listener is called.
    // The listener must not be null, since it is called without a check.
    public void setOnSpinnerClickListener(OnClickListener listener) {
        spinnerClickListener = listener;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDropdown();
                spinnerClickListener.onClick(v);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @SuppressLint("InflateParams")
    private void toggleDropdown() {
        // The popup and its adapter are built once, and built again after setList. They take the
        // items list and item listener as they are now, so setOnItemClickListener must come before
        // the first open to reach the dropdown.
        if (popupWindow == null) {
            final View popup = inflater.inflate(R.layout.popup_dropdown_item, null);

            ListView lvDropdown = (ListView) popup.findViewById(R.id.lvDropdown);
            DropdownAdapter adapter = new DropdownAdapter(getContext(), R.layout.list_dropdown_item, items);
            adapter.setItemClickListener(itemClickListener);
            lvDropdown.setAdapter(adapter);

            // A background drawable plus setOutsideTouchable lets a touch outside the popup
            // dismiss it. The second background call replaces the first.
            popupWindow = new PopupWindow(popup, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
        }

        // An open popup is dismissed and the arrow rotates back; otherwise the popup opens below
        // the spinner, matching its width.
        if (popupWindow.isShowing()) {
            collapseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_180_invert);
            arrowImage.startAnimation(collapseAnimation);
            collapseAnimation.setAnimationListener(createAnimationListener(false, arrowImage));

            popupWindow.dismiss();
        } else {
            expandAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_180);
            arrowImage.startAnimation(expandAnimation);
            expandAnimation.setAnimationListener(createAnimationListener(true, arrowImage));

            popupWindow.setWidth(getWidth());
            // When the spinner's top has scrolled above the parent's scroll position, the popup is
            // pushed down by the difference. With top 100 and scrollY 150 the y offset is 150 −
            // 100 − 4 = 46; otherwise it is −4, overlapping the spinner by 4 pixels.
            if (getTop()<=parentView.getScrollY()){
                popupWindow.showAsDropDown(this, 0, parentView.getScrollY()-getTop()-4);
            } else {
                popupWindow.showAsDropDown(this, 0, -4);
            }
        }
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    // An open popup is closed through toggleDropdown, so the arrow turns back. The popup is then
    // dropped so the next open builds an adapter over the new items.
    public void setList(List<Map.Entry<Integer,String>> entries) {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                toggleDropdown();
            }
            popupWindow = null;
        }
        this.entries = entries;
        items = new ArrayList<String>();

        for (int i = 0; i < this.entries.size(); i++) {
            items.add(this.entries.get(i).getValue());
        }

        this.setSelection(0);
        // An empty list clears the label.
        if (items.size()>0)
            selectedText.setText(items.get(this.selectedPosition));
        else
            selectedText.setText("");
    }

    private int getSelectedItemPosition() {
        return this.selectedPosition;
    }

    // Updates the label only when there are entries; the position is not range-checked against
    // items.
    private void setSelection(int position) {
        this.selectedPosition = position;

        if (entries != null && entries.size() > 0) {
            selectedText.setText(items.get(this.selectedPosition));
        }
    }

    // Keeps its own reference to the items list and returns its size from getCount, because the
    // list is not handed to ArrayAdapter. Row icons are read from the outer entries list by
    // position.
    @SuppressLint("InflateParams")
    private class DropdownAdapter extends ArrayAdapter<String> {

        private final List<String> items;
        private OnItemClickListener itemClickListener;

        public DropdownAdapter(Context context, int resource, List<String> items) {
            super(context, resource);
            this.items = items;
        }

        public void setItemClickListener(OnItemClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            @SuppressWarnings("static-access")
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);

            ViewHolder holder;

            // New rows are inflated and tagged with a holder; recycled rows reuse the holder from
            // the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_dropdown_item, null);

                holder = new ViewHolder((JTextView) convertView.findViewById(R.id.title));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Drawable checkDrawable = null;
            if (position == getSelectedItemPosition()) {
                checkDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_check);
            }

            // Key −1 means no left icon; the check mark on the right depends only on the selected
            // position.
            if (entries.get(position).getKey() != -1) {
                Drawable d = ContextCompat.getDrawable(getContext(), entries.get(position).getKey());
                holder.title.setCompoundDrawablesWithIntrinsicBounds(d, null, checkDrawable, null);
            } else {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null);
            }

            holder.title.setText(items.get(position));

            // The listener is set again on every bind, so a recycled row reports its current
            // position.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        private class ViewHolder {
            final JTextView title;

            public ViewHolder(JTextView title) {
                super();

                this.title = title;
            }
        }
    }

    // Receives the index of the tapped row in the list given to setList.
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
