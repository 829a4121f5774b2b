/*
 * Builds a themed dialog from the alertdialog layout. Builder setters collect a title, a message
 * or custom content view, button labels or drawables with listeners, and an item list or adapter;
 * each setter overwrites the earlier value. create() inflates the layout, applies
 * ZTaobaoApplication.tf to its text, and hides each section whose data was never supplied. Every
 * click handler it installs calls the supplied DialogInterface listener with the dialog, then
 * dismisses the dialog.
 */
package com.torrinor.ztaobao.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrinor.ztaobao.R;
import com.torrinor.ztaobao.ZTaobaoApplication;
import com.torrinor.ztaobao.adapter.DialogListAdapter;

/**
 * 自定义对话框
 */
public class CustomAlertDialog extends Dialog {

	public CustomAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomAlertDialog(Context context) {
		super(context);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {

		private Context context;
		private String title = null;
		private Drawable icon;
		private Drawable positiveDraw;
		private Drawable negativeDraw;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private BaseAdapter adapter;
		private String[] itemList;
		private View contentView;
		/**
		 * Both setPositiveDraw and setPositiveButton write positiveButtonClickListener, so the
		 * listener from the last of those calls is the one used.
		 */
		DialogInterface.OnClickListener positiveButtonClickListener;
		DialogInterface.OnClickListener negativeButtonClickListener;
		/**
		 * Shared by both setItems overloads and setAdapter, so the last call's listener handles
		 * row clicks.
		 */
		DialogInterface.OnClickListener itemListener;
		

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			// getText returns a CharSequence, and the cast to String only succeeds for plain text,
			// so a styled string resource fails here with ClassCastException.
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			// Same String cast as setMessage(int), so the title resource must be plain text.
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return
		 */

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Drawable getIcon() {
			return this.icon;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Drawable getPositiveDraw() {
			return this.positiveDraw;
		}

		public Builder setPositiveDraw(Drawable drawable, DialogInterface.OnClickListener listener) {
			this.positiveDraw = drawable;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Drawable getNegativeDraw() {
			return this.negativeDraw;
		}

		public Builder setNegativeDraw(Drawable drawable, DialogInterface.OnClickListener listener) {
			this.negativeDraw = drawable;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			// Same String cast as setMessage(int), so the label resource must be plain text.
			this.negativeButtonText = (String) context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setItems(int itemString, DialogInterface.OnClickListener listener) {
			// The string-array resource is read now, at setter time, not when create() runs.
			this.itemList = context.getResources().getStringArray(itemString);
			this.itemListener = listener;
			return this;
		}

		public Builder setItems(String[] strings, DialogInterface.OnClickListener listener) {
			this.itemList = strings;
			this.itemListener = listener;
			return this;
		}
		
		/**
		 * When both an adapter and an item list are set, create() shows the adapter and ignores
		 * the list.
		 */
		public Builder setAdapter(BaseAdapter adapter,DialogInterface.OnClickListener listener){
			this.adapter = adapter;
			this.itemListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public CustomAlertDialog create() {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final CustomAlertDialog dialog = new CustomAlertDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.alertdialog, null);
			// The layout is attached here and again by setContentView just before create()
			// returns.
			dialog.addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// set the dialog title

			TextView Dialog_title = (TextView) layout.findViewById(R.id.title);
			Dialog_title.setTypeface(ZTaobaoApplication.tf);
			RelativeLayout title_RL = (RelativeLayout) layout.findViewById(R.id.title_RL);
			// Only null hides the whole title bar; an empty string still shows it with no text.
			if (title == null) {
				title_RL.setVisibility(View.GONE);
			} else {
				title_RL.setVisibility(View.VISIBLE);
				Dialog_title.setText(title);
			}
			
			Button p_btn = (Button) layout.findViewById(R.id.positiveButton);
			p_btn.setTypeface(ZTaobaoApplication.tf);
			
			Button n_btn = (Button) layout.findViewById(R.id.negativeButton);
			n_btn.setTypeface(ZTaobaoApplication.tf);

			// The button shows if it has text or a drawable. With only a drawable, setText(null)
			// leaves it with no label.
			if (positiveButtonText != null || positiveDraw != null) {
				p_btn.setText(positiveButtonText);
				if (positiveDraw != null)
					p_btn.setBackgroundDrawable(positiveDraw);
				// Without a positive listener no click handler is attached, so tapping this button
				// does not close the dialog. The negative button below always closes it.
				if (positiveButtonClickListener != null) {
					p_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							dialog.dismiss();
						}
					});
				}
				dialog.dismiss();
				
			} else {
				p_btn.setVisibility(View.GONE);
			}

			if (negativeButtonText != null || negativeDraw != null) {
				n_btn.setText(negativeButtonText);
				if (negativeDraw != null)
					n_btn.setBackgroundDrawable(negativeDraw);
				// set the negativeButton listener
				n_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (negativeButtonClickListener != null) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
						dialog.dismiss();
					}
				});
				dialog.dismiss();
				
			} else {
				n_btn.setVisibility(View.GONE);
			}

			// message takes precedence: if both message and contentView are set, contentView is
			// ignored. If neither is set, the layout's own message area is left as it is.
			if (message != null) {
				// set the content message
				TextView Dialog_mess = (TextView) layout.findViewById(R.id.message);
				Dialog_mess.setTypeface(ZTaobaoApplication.tf);
				Dialog_mess.setText(message);
			} else if (contentView != null) {
				// if no message set
				// add the contentView to the dialog body
				((LinearLayout) layout.findViewById(R.id.Message_Linear)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.Message_Linear)).addView(contentView, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}

			if (itemList != null || adapter != null) {
				// add the item list, or the given adapter's
				ListView listview = (ListView) layout.findViewById(R.id.DialogList);
				// DialogListAdapter wraps itemList only when no adapter was given.
				listview.setAdapter(adapter != null ? adapter : new DialogListAdapter(context, itemList));
				if (itemListener != null) {
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// position is the tapped row's index, passed as the which argument;
							// the third row, for example, gives 2.
							itemListener.onClick(dialog, position);
							dialog.dismiss();
						}
					});
				}
				
			} else {
				// With neither items nor an adapter, the list is hidden so it takes no space.
				View list = layout.findViewById(R.id.DialogList);
				list.setVisibility(View.GONE);
			}

			dialog.setContentView(layout);
			return dialog;
		}
	}

}
