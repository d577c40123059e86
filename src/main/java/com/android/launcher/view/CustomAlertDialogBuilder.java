/*
 * Builds a themed dialog from one inflated layout, in the style of an AlertDialog builder. The
 * constructor inflates the layout, wires the three buttons to this object and wraps everything in
 * a Dialog whose width is four fifths of the screen. Each setter reveals a hidden section, fills
 * it and returns this for chaining. Button setters only store their listener; onClick dismisses
 * the dialog, then dispatches to the stored listener by button id. List setters record a list type
 * and listener in shared fields before building a ListAdapter, which reads that type to pick its
 * row layout; onItemClick uses the same type to decide between toggling a check and dismissing.
 */
package com.android.launcher.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.UiUtilities;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

public class CustomAlertDialogBuilder implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private Context mContext;
    
    private View mMainView;
    
    private ImageView mIcon;
    private FrameLayout mCustomView;

    /**
     * Created once in the constructor. Every setter changes views inside it, and create hands out
     * this same instance.
     */
    private Dialog mAlertDialog;
    
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNeutralListener;
    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnClickListener mListClickListener;
    private DialogInterface.OnMultiChoiceClickListener mMulListClickListener;
    
    /**
     * Position drawn with the check image in single-choice lists; getView compares it against each
     * row position.
     */
    private int mCheckedItem;
    /**
     * The caller's array, toggled in place by onItemClick, so the caller sees the new states. Its
     * length must cover every item position.
     */
    private boolean[] mCheckedItems;
    /**
     * Holds one of the LIST_TYPE constants. The last list setter called sets it, and both
     * ListAdapter and onItemClick read it.
     */
    private int mListType;
    /**
     * Secondary text for each row of a child list, indexed by row position.
     */
    private String[] childselect;
    private ThemeUtil themeUtil;
    /**
     * Image resource ids, one per row. They are read only for single-choice rows, and only when
     * the title matches the transition-select string.
     */
    private Integer[] tranImageId;
    private static final int LIST_TYPE_SINGLE = 1;
    private static final int LIST_TYPE_MULTIPLY = 2;
    private static final int LIST_TYPE_NORMAL = 3;
    private static final int LIST_TYPE_CHILD = 4;

    /**
     * button1, button2 and button3 are bound to this listener before any button setter runs, so a
     * button made visible later still dispatches through onClick.
     */
    public CustomAlertDialogBuilder(Context context) {
        mContext = context;
        themeUtil = ThemeUtil.getInstant(mContext);
        mMainView = View.inflate(mContext, R.layout.layout_alert_dialog, null);
        
        mIcon = (ImageView) UiUtilities.getView(mMainView, R.id.icon);
        mCustomView = (FrameLayout) UiUtilities.getView(mMainView, R.id.custom);
        UiUtilities.getView(mMainView, R.id.button1).setOnClickListener(this);
        UiUtilities.getView(mMainView, R.id.button2).setOnClickListener(this);
        UiUtilities.getView(mMainView, R.id.button3).setOnClickListener(this);
        
        // For example, a 1080-pixel-wide display gives 1080 * 4 / 5 = 864 pixels of width.
        int minWidth = mContext.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        ViewGroup.LayoutParams slparams = new ViewGroup.LayoutParams(minWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        
        mAlertDialog = new Dialog(mContext, R.style.MCustomDialog);
        mAlertDialog.setContentView(mMainView, slparams);
    }

    public CustomAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mAlertDialog.setOnCancelListener(onCancelListener);
        return this;
    }

    public CustomAlertDialogBuilder setCancelable(boolean cancelable) {
        mAlertDialog.setCancelable(cancelable);
        return this;
    }

    public CustomAlertDialogBuilder setIcon(int drawableResId) {
        // The top panel is shown as well, because the icon lives inside that panel.
        UiUtilities.setVisibilitySafe(mMainView, R.id.topPanel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mIcon, View.VISIBLE);
        mIcon.setImageResource(drawableResId);
        return this;
    }

    public CustomAlertDialogBuilder setIcon(Drawable icon) {
    	UiUtilities.setVisibilitySafe(mMainView, R.id.topPanel, View.VISIBLE);
    	UiUtilities.setVisibilitySafe(mIcon, View.VISIBLE);
        mIcon.setImageDrawable(icon);
        return this;
    }

    public CustomAlertDialogBuilder setTitle(int textResId) {
        return setTitle(mContext.getString(textResId));
    }

    public CustomAlertDialogBuilder setTitle(CharSequence text) {
    	UiUtilities.setVisibilitySafe(mMainView, R.id.topPanel, View.VISIBLE);
    	UiUtilities.setText(mMainView, R.id.alertTitle, text);
        return this;
    }

    /**
     * Adds the child to the custom title container, so repeated calls stack views rather than
     * replace them.
     */
    public CustomAlertDialogBuilder setCustomTitle(View child) {
    	UiUtilities.setVisibilitySafe(mMainView, R.id.topPanel, View.VISIBLE);
        ViewGroup mCustomTitleContainer = (ViewGroup)UiUtilities.getView(mMainView, R.id.customTitle);
        mCustomTitleContainer.addView(child);
        return this;
    }

    public CustomAlertDialogBuilder setMessage(int textResId) {
        return setMessage(mContext.getString(textResId));
    }

    /**
     * Parses the text as HTML and enables link movement so embedded anchors can be clicked. The
     * text must be non-null, since toString is called on it.
     */
    public CustomAlertDialogBuilder setMessage(CharSequence text) {
    	TextView sTview = (TextView)UiUtilities.getView(mMainView, R.id.message);
    	UiUtilities.setVisibilitySafe(mMainView, R.id.layout_message_container, View.VISIBLE);
        sTview.setText(Html.fromHtml(text.toString()));
        sTview.setMovementMethod(LinkMovementMethod.getInstance());
        sTview.setTextColor(themeUtil.getColor(R.color.color_dialog_message));
        sTview.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public CustomAlertDialogBuilder setMessagePrompt(int textResId) {
        return setMessagePrompt(mContext.getString(textResId));
    }

    /**
     * Same HTML and link handling as setMessage, but in the prompt container and without applying
     * the theme message color.
     */
    public CustomAlertDialogBuilder setMessagePrompt(CharSequence text) {
    	TextView sTview = (TextView)UiUtilities.getView(mMainView, R.id.message_prompt);
    	UiUtilities.setVisibilitySafe(mMainView, R.id.layout_message_prompt_container, View.VISIBLE);
    	sTview.setText(Html.fromHtml(text.toString()));
    	sTview.setMovementMethod(LinkMovementMethod.getInstance());
    	return this;
    }

    /**
     * Appends to the custom frame, so each call adds another child. The list setters place their
     * ListView through this method.
     */
    public CustomAlertDialogBuilder setView(View view) {
        mCustomView.setVisibility(View.VISIBLE);
        mCustomView.addView(view);
        return this;
    }
    
    public CustomAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(mContext.getString(textId), listener);
    }

    /**
     * Styles button1 from the theme and falls back to the bundled ok background when the theme
     * supplies no drawable. The listener may be null; onClick checks for that before calling it.
     */
    public CustomAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        UiUtilities.setVisibilitySafe(mMainView, R.id.buttonPanel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mMainView, R.id.button1, View.VISIBLE);
        //主题设置按钮
        UiUtilities.setText(mMainView, R.id.button1, text);
        Button sButton = (Button) UiUtilities.getView(mMainView, R.id.button1);
        sButton.setTextAppearance(mContext, themeUtil.getStyle(R.style.MCustomDialogButton));
        sButton.setTextColor(themeUtil.getColor(R.color.dialog_ok_txt));
        Drawable d = themeUtil.getDrawable(R.drawable.bg_btn_dialog_ok);
        if (d == null) {
        	d = mContext.getResources().getDrawable(R.drawable.bg_btn_dialog_ok);
        }
        UiUtilities.setDrawable(mMainView, R.id.button1, d);
        mPositiveListener = listener;
        return this;
    }

    public CustomAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(mContext.getString(textId), listener);
    }

    /**
     * Uses button3 with the cancel background. Button ids map to roles only through the switch in
     * onClick.
     */
    public CustomAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        UiUtilities.setVisibilitySafe(mMainView, R.id.buttonPanel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mMainView, R.id.button3, View.VISIBLE);
        UiUtilities.setText(mMainView, R.id.button3, text);
        Button sButton = (Button) UiUtilities.getView(mMainView, R.id.button3);
        sButton.setTextAppearance(mContext, themeUtil.getStyle(R.style.MCustomDialogButton));
        sButton.setTextColor(themeUtil.getColor(R.color.dialog_cancel_txt));
        Drawable d = themeUtil.getDrawable(R.drawable.bg_btn_dialog_cancel);
        if (d == null) {
        	d = mContext.getResources().getDrawable(R.drawable.bg_btn_dialog_cancel);
        }
        UiUtilities.setDrawable(mMainView, R.id.button3, d);
        mNegativeListener = listener;
        return this;
    }
    
    public CustomAlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        return setNeutralButton(mContext.getString(textId), listener);
    }

    /**
     * Uses button2 with the same cancel styling as the negative button, but stores the neutral
     * listener.
     */
    public CustomAlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        UiUtilities.setVisibilitySafe(mMainView, R.id.buttonPanel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mMainView, R.id.button2, View.VISIBLE);
        UiUtilities.setText(mMainView, R.id.button2, text);
        Button sButton = (Button) UiUtilities.getView(mMainView, R.id.button2);
        sButton.setTextAppearance(mContext, themeUtil.getStyle(R.style.MCustomDialogButton));
        sButton.setTextColor(themeUtil.getColor(R.color.dialog_cancel_txt));
        Drawable d = themeUtil.getDrawable(R.drawable.bg_btn_dialog_cancel);
        if (d == null) {
        	d = mContext.getResources().getDrawable(R.drawable.bg_btn_dialog_cancel);
        }
        UiUtilities.setDrawable(mMainView, R.id.button2, d);
        mNeutralListener = listener;
        return this;
    }

    /**
     * Restyles the ok and cancel buttons and centers the message at 17 sp with a 20 dp top margin.
     * The margin step casts the message's params, so the message's parent must be a LinearLayout.
     */
    public CustomAlertDialogBuilder setThemeDialog() {
        Button btn_cancle = (Button) mMainView.findViewById(R.id.button3);
        Button btn_ok = (Button) mMainView.findViewById(R.id.button1);
        TextView message = (TextView) mMainView.findViewById(R.id.message);
        if (themeUtil.mCurrentPkg.equals("")) {
        	btn_cancle.setBackgroundResource(R.drawable.theme_btn_left);
            btn_ok.setBackgroundResource(R.drawable.theme_btn_right);
		} else {
			btn_cancle.setBackgroundDrawable(themeUtil.getDrawable(R.drawable.bg_btn_dialog_cancel));
	        btn_ok.setBackgroundDrawable(themeUtil.getDrawable(R.drawable.bg_btn_dialog_ok));
		}
	        message.setGravity(Gravity.CENTER);
        message.setTextSize(17);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) message.getLayoutParams();
        params.topMargin = Util.dip2px(mContext, 20);
        return this;
    }
    
    /**
     * Hides the standard content panel and places the inflated launcher layout in the custom
     * frame. Its close view is routed to onClick, where its id matches no button case, so a click
     * there only dismisses the dialog.
     */
    public CustomAlertDialogBuilder setDefaultLauncherDialog() {
        UiUtilities.setVisibilitySafe(mMainView, R.id.contentPanel, View.GONE);
        View view = View.inflate(mContext, R.layout.setdefaultlauncher, null);
        ViewGroup.LayoutParams slparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.findViewById(R.id.dialog_close).setOnClickListener(this);
        mCustomView.setVisibility(View.VISIBLE);
        mCustomView.addView(view, slparams);
        return this;
    }
    
    public CustomAlertDialogBuilder setPositiveSingleButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveSingleButton(mContext.getString(textId), listener);
    }

    /**
     * Like setPositiveButton, but uses the single-button background and leaves the text style and
     * color untouched.
     */
    public CustomAlertDialogBuilder setPositiveSingleButton(CharSequence text, DialogInterface.OnClickListener listener) {
        UiUtilities.setVisibilitySafe(mMainView, R.id.buttonPanel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(mMainView, R.id.button1, View.VISIBLE);
        mMainView.findViewById(R.id.button1).setBackgroundResource(R.drawable.bg_btn_single_ok);
        UiUtilities.setText(mMainView, R.id.button1, text);
        mPositiveListener = listener;
        return this;
    }
    
    public CustomAlertDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
        return setSingleChoiceItems(mContext.getResources().getStringArray(itemsId), checkedItem, listener);
    }

    /**
     * mListType must be set before the ListAdapter is built, because the adapter picks its row
     * layout from it in its constructor.
     */
    public CustomAlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
    	mListType = LIST_TYPE_SINGLE;
    	mListClickListener = listener;
    	mCheckedItem = checkedItem;
    	ListView sListView = new ListView(mContext);
        // Lists longer than four items are capped at half the screen height so they scroll. For
        // example, a 1920-pixel-tall screen gives a 960-pixel list.
        if(items.length > 4) {
        	sListView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getScreenSize(mContext).heightPixels / 2));
        }
        // Only the single-choice list gets a custom divider, selector and cache color hint; the
        // other list types keep the ListView defaults.
        sListView.setDivider(new ColorDrawable(mContext.getResources().getColor(R.color.bg_window)));
        sListView.setDividerHeight(Math.round(mContext.getResources().getDimension(R.dimen.line)));
        sListView.setHorizontalFadingEdgeEnabled(false);
        sListView.setSelector(mContext.getResources().getDrawable(R.drawable.bg_list_selector));
        sListView.setCacheColorHint(mContext.getResources().getColor(R.color.none));
    	sListView.setAdapter(new ListAdapter(mContext, items));
        sListView.setOnItemClickListener(this);
    	setView(sListView);
    	return this;
    }
    
    public CustomAlertDialogBuilder setMultiChoiceItems(int itemsId, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        return setMultiChoiceItems(mContext.getResources().getStringArray(itemsId), checkedItems, listener);
    }
    
    /**
     * checkedItems is kept by reference and must be at least as long as items, since getView and
     * onItemClick index it by position.
     */
    public CustomAlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
    	mListType = LIST_TYPE_MULTIPLY;
    	mMulListClickListener = listener;
    	mCheckedItems = checkedItems;
    	ListView sListView = new ListView(mContext);
    	if(items.length > 4) {
        	sListView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getScreenSize(mContext).heightPixels / 2));
        }
    	sListView.setAdapter(new ListAdapter(mContext, items));
        sListView.setOnItemClickListener(this);
    	setView(sListView);
    	return this;
    }
    
    public CustomAlertDialogBuilder setNormalItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
    	mListType = LIST_TYPE_NORMAL;
    	mListClickListener = listener;
    	ListView sListView = new ListView(mContext);
    	if(items.length > 4) {
        	sListView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getScreenSize(mContext).heightPixels / 2));
        }
    	sListView.setAdapter(new ListAdapter(mContext, items));
        sListView.setOnItemClickListener(this);
    	setView(sListView);
    	return this;
    }
    
    /**
     * childselect supplies the right-hand text for each row and needs an entry for every item
     * position.
     */
    public CustomAlertDialogBuilder setChildChoiceItems(CharSequence[] items, String[] childselect, DialogInterface.OnClickListener listener) {
    	mListType = LIST_TYPE_CHILD;
    	this.childselect = childselect;
    	mListClickListener = listener;
    	ListView sListView = new ListView(mContext);
    	if(items.length > 4) {
        	sListView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getScreenSize(mContext).heightPixels / 2));
        }
    	sListView.setAdapter(new ListAdapter(mContext, items));
        sListView.setOnItemClickListener(this);
    	setView(sListView);
    	return this;
    }
    
    /**
     * Must be called before the list is drawn. Rows read an id per position only in single-choice
     * lists whose title equals the transition-select string.
     */
    public CustomAlertDialogBuilder setTransitionImage(Integer[] tranImageId) {
    	this.tranImageId = tranImageId;
    	return this;
    }
    
    /**
     * Returns the dialog made in the constructor instead of building a new one, so calling create
     * twice yields the same Dialog.
     */
    public Dialog create() {
        return mAlertDialog;
    }
    
    /**
     * Declared as an inner class so it can read the builder's list type, checked state, child
     * texts and title view.
     */
    class ListAdapter extends BaseAdapter {
    	private Context mContext;
		private LayoutInflater mInflater;
		private TextView mTextView;
		private CharSequence[] mItems;
		private int listItemLayout;
		
		public ListAdapter(Context context, CharSequence[] items){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mItems = items;
			// The row layout is chosen once here from mListType; an unknown type falls back to the
			// single-choice layout.
			switch (mListType) {
			case LIST_TYPE_SINGLE:
				listItemLayout = R.layout.layout_dialog_select_singlechoice;
				break;
			case LIST_TYPE_MULTIPLY:
				listItemLayout = R.layout.layout_dialog_select_multichoice;
				break;
			case LIST_TYPE_NORMAL:
				listItemLayout = R.layout.layout_dialog_select_normal;
				break;
			case LIST_TYPE_CHILD:
				listItemLayout = R.layout.layout_dialog_select_child;
				break;
			default:
				listItemLayout = R.layout.layout_dialog_select_singlechoice;
				break;
			}
		}

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, because onItemClick works from the position alone.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are. The per-row state below is set on every call,
			// so a reused row never keeps another position's check or icon.
			if (convertView == null) {
                convertView = mInflater.inflate(listItemLayout, null);
            }
            mTextView = (TextView) convertView.findViewById(android.R.id.text1);
            mTextView.setText(mItems[position]);
            if (mListType == LIST_TYPE_SINGLE) {
                ImageView image = (ImageView)convertView.findViewById(R.id.image);
                if (position == mCheckedItem) {
                	image.setVisibility(View.VISIBLE);
				} else {
					image.setVisibility(View.GONE);
				}
                ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
                // transition-select dialogs show a preview image next to each entry
                if (UiUtilities.getText(mMainView, R.id.alertTitle).equals(mContext.getResources()
                .getString(R.string.dialog_title_transition_select))) {
                     // tranImageId must hold at least as many entries as there are items.
                     icon.setImageResource(tranImageId[position]);
                     icon.setVisibility(View.VISIBLE);
				} else {
					icon.setVisibility(View.GONE);
				}
			}
            else if (mListType == LIST_TYPE_MULTIPLY) {
            	((CheckedTextView)mTextView).setChecked(mCheckedItems[position]);
			}
            else if (mListType == LIST_TYPE_CHILD) {
            	// Child rows show the matching childselect entry beside the item text.
            	TextView child_select = (TextView)convertView.findViewById(R.id.select);
            	child_select.setText(childselect[position]);
			}
            return convertView;
		}
    	
    }
    
	/**
	 * Only the multi-choice branch keeps the dialog open. Single, child and normal lists report
	 * the clicked position, then dismiss.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListType == LIST_TYPE_SINGLE) {
			mListClickListener.onClick(mAlertDialog, position);
			mAlertDialog.dismiss();
		} 
		else if (mListType == LIST_TYPE_MULTIPLY) {
			// The flag is toggled before notifying so getView redraws the check from the new
			// value. For example, false becomes true, the row shows checked, and the listener
			// receives true.
			mCheckedItems[position] = !mCheckedItems[position];
			((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
			mMulListClickListener.onClick(mAlertDialog, position, mCheckedItems[position]);
		}
		else if (mListType == LIST_TYPE_CHILD) {
			mListClickListener.onClick(mAlertDialog, position);
			mAlertDialog.dismiss();
		}
		else {
			mListClickListener.onClick(mAlertDialog, position);
			mAlertDialog.dismiss();
		}
	}

	/**
	 * Dismisses first and then calls the matching listener, so listeners run after the dialog is
	 * gone. Ids outside the three buttons, such as the launcher dialog's close view, only dismiss.
	 */
	@Override
    public void onClick(View v) {
		mAlertDialog.dismiss();
		mAlertDialog.onDetachedFromWindow();
        switch (v.getId()) {
            case R.id.button1:
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(mAlertDialog, DialogInterface.BUTTON_POSITIVE);
                }
                break;
            case R.id.button2:
                if (mNeutralListener != null) {
                    mNeutralListener.onClick(mAlertDialog, DialogInterface.BUTTON_NEUTRAL);
                }
                break;
            case R.id.button3:
                if (mNegativeListener != null) {
                    mNegativeListener.onClick(mAlertDialog, DialogInterface.BUTTON_NEGATIVE);
                }
                break;
            default:
                break;
        }
    }

}
