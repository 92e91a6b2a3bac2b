/*
 * Shows a full-screen picker where the user chooses the instrument for a bank, with a category
 * list beside the list of that category's instruments. Both adapters and all click handlers share
 * currentCategory, which onCreate takes from the bank's current instrument before the lists are
 * built. A category click replaces it, and loadCategory then refreshes the instrument list and the
 * purchase panel. Instruments in a paid category whose feature is not owned can't be chosen, and
 * the buy button purchases that feature and reloads the category on success. Choosing an
 * instrument stores it in the bank and closes the dialog, but restricted instruments first need
 * the "restrictions" feature.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.pellaro.android.Billing.BillingService;
import net.pellaro.android.Billing.PellaroPurchaseObserver;
import net.pellaro.android.Models.Bank.ModelInstrument;
import net.pellaro.android.Models.Bank.ModelInstrumentCategory;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.ListsAdapter;

/**
 * The bank is changed in place through setInstrument; the dialog returns nothing else to its
 * caller.
 */
public class CommonInstrumentDialog extends Dialog {
	CommonAct act;
	ModelInstrument.ModelBankWithInstruments bank;
	ListView listCategory, listInstruments;
	ListCategoryAdapter listCategoryAdapter;
	ListInstrumentAdapter listInstrumentsAdapter;
	Button buttonPackageBuy;
	TextView textPackageDesc;
	LinearLayout linearPackage;
	int title, icon;

	public CommonInstrumentDialog(CommonAct act, ModelInstrument.ModelBankWithInstruments bank, int title, int icon) {
		super(act, R.style.PellaroThemeDialog);
		this.act = act;
		this.bank = bank;
		this.title = title;
		this.icon = icon;
		// A tap outside the dialog cancels it and leaves the bank's instrument unchanged.
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While the dialog has focus, the hardware volume keys adjust the music stream rather than
		// the ringer.
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// requestFeature has to run before setContentView, because Android rejects window features
		// once content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_instrument);
		((TextView) findViewById(R.id.title)).setText(title);
		((ImageView) findViewById(R.id.icon)).setImageResource(icon);

		// The bank must already hold an instrument here, since its category is read on the next
		// line to pick the initially shown category.
		currentInstrument = bank.getInstrument();
		currentCategory = currentInstrument.getCategory();

		((TextView) findViewById(R.id.TextTipLoadInstruments)).setVisibility(View.GONE);

		listCategory = ((ListView) findViewById(R.id.ListCategory));
		// The cache hint matches the unselected row background used by ListCategoryAdapter, so
		// rows keep their colour while the list scrolls.
		listCategory.setCacheColorHint(act.getResources().getColor(R.drawable.kilamanjaro));
		listCategory.setVerticalFadingEdgeEnabled(false);
		listCategoryAdapter = new ListCategoryAdapter(getContext(), bank.getCategories());
		listCategory.setAdapter(listCategoryAdapter);
		listCategory.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The category object is taken from the same list the adapter shows, so the
				// adapter's identity check (current == currentCategory) highlights the tapped row
				// once the list is redrawn.
				currentCategory = bank.getCategories().get(position);
				listCategoryAdapter.notifyDataSetChanged();
				loadCategory();
			}
		});

		listInstruments = ((ListView) findViewById(R.id.ListInstruments));
		// A transparent hint stops the list from painting a solid colour behind the rows while
		// scrolling.
		listInstruments.setCacheColorHint(Color.TRANSPARENT);
		listInstruments.setVerticalFadingEdgeEnabled(false);
		listInstrumentsAdapter = new ListInstrumentAdapter(getContext(), currentCategory.getInstruments());
		listInstruments.setAdapter(listInstrumentsAdapter);
		listInstruments.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ModelInstrument inst = currentCategory.getInstruments().get(position);
				// Tapping the instrument the bank already uses closes the dialog without writing
				// anything.
				if (bank.getInstrument() != null && inst.getId().equals(bank.getInstrument().getId())) {
					dismiss();
				} else if (!currentCategory.isPaid() || ModelFeatures.instance().hasFeature(currentCategory.getFeature())) {
					// A restricted instrument without the "restrictions" feature opens the upgrade
					// prompt and leaves the dialog open, so the user can pick another instrument.
					if (inst.isRestricted() && !ModelFeatures.instance().hasFeature("restrictions")) {
						String message = act.getString(R.string.account_upgrade_inst, inst.getName());
						ModelFeatures.showUpgrade(act, "restrictions", message);
					} else {
						bank.setInstrument(inst);
						dismiss();
					}
				}
			}
		});
		// Tracks keyboard or trackball selection only; taps are handled by the click listener
		// above and do not pass through here.
		listInstruments.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				currentInstrument = currentCategory.getInstruments().get(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				currentInstrument = null;
			}
		});

		linearPackage = ((LinearLayout) findViewById(R.id.LinearPackage));
		textPackageDesc = ((TextView) findViewById(R.id.TextPackageDesc));
		buttonPackageBuy = ((Button) findViewById(R.id.ButtonPackageBuy));
		buttonPackageBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Buys the feature of whichever category is current when the button is pressed,
				// not the one that was current when the dialog opened.
				ModelFeatures.instance().buyInAppFeature(act, currentCategory.getFeature(), new PellaroPurchaseObserver.OnAfterPurchaseListener() {
					@Override
					public void onAfterPurchase(boolean ok) {
						act.onAfterPurchase(ok);
						// After a successful purchase the category is reloaded, which hides the
						// buy panel and redraws the names in the unlocked colour.
						if (ok)
							loadCategory();
					}

					@Override
					public BillingService getBillingService() {
						return act.getBillingService();
					}
				});
			}
		});

		// Runs only after the buy button and description view have been found, because
		// loadCategory sets their visibility.
		loadCategory();

		// Font
		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}

	/**
	 * Does nothing when no category is set. Otherwise it shows the buy button and description only
	 * for a paid category whose feature is not owned, and always hands that category's instruments
	 * to the list adapter.
	 */
	protected void loadCategory() {
		if (currentCategory != null) {
			if (currentCategory.isPaid() && !ModelFeatures.instance().hasFeature(currentCategory.getFeature())) {
				buttonPackageBuy.setVisibility(View.VISIBLE);
				textPackageDesc.setVisibility(View.VISIBLE);
				textPackageDesc.setText(currentCategory.getDescription());
			} else {
				buttonPackageBuy.setVisibility(View.GONE);
				textPackageDesc.setVisibility(View.GONE);
			}
			listInstrumentsAdapter.setInstruments(currentCategory.getInstruments());
		}
	}

	/**
	 * Shared by both adapters and every handler; the instrument adapter colours all its rows from
	 * this category's paid state, not from the row's own data.
	 */
	ModelInstrumentCategory currentCategory;
	ModelInstrument currentInstrument;

	/**
	 * Uses the view-holder pattern: the child views are looked up once per inflated row and stored
	 * in the row's tag for reuse.
	 */
	class ListInstrumentAdapter extends ListsAdapter {
		private LayoutInflater inflater;
		protected ArrayList<ModelInstrument> instruments;

		public ListInstrumentAdapter(Context act, ArrayList<ModelInstrument> instruments) {
			inflater = LayoutInflater.from(act);
			this.instruments = instruments;
		}

		/**
		 * Swaps the list reference instead of copying it, then refreshes so that the rows and
		 * their colours are rebuilt.
		 */
		public void setInstruments(ArrayList<ModelInstrument> instruments) {
			this.instruments = instruments;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return instruments.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ModelInstrument current = instruments.get(position);

			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dialog_instrument_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.TextName);
				holder.imageRestricted = (ImageView) convertView.findViewById(R.id.ImageLock);
				holder.imageNew = (ImageView) convertView.findViewById(R.id.ImageNew);
				convertView.setTag(holder);
				Util.changeFont((ViewGroup) convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(current.getName());
			if (current.isNew())
				holder.imageNew.setVisibility(View.VISIBLE);
			else
				holder.imageNew.setVisibility(View.GONE);
			// The lock icon appears only on restricted instruments, showing the unlocked image
			// once the "restrictions" feature is owned.
			if (!current.isRestricted()) {
				holder.imageRestricted.setVisibility(View.GONE);
			} else {
				if (ModelFeatures.instance().hasFeature("restrictions"))
					holder.imageRestricted.setImageResource(R.drawable.unlocked);
				else
					holder.imageRestricted.setImageResource(R.drawable.locked);
				holder.imageRestricted.setVisibility(View.VISIBLE);
			}

			// Names are greyed when the current category is paid but not bought, which matches the
			// case where the click handler ignores taps.
			if (currentCategory.isPaid() && !ModelFeatures.instance().hasFeature(currentCategory.getFeature()))
				holder.name.setTextColor(act.getResources().getColor(R.drawable.gray_light));
			else
				holder.name.setTextColor(act.getResources().getColor(R.drawable.orange));
			return convertView;
		}

		class ViewHolder {
			TextView name;
			ImageView imageRestricted, imageNew;
		}
	}

	/**
	 * Renders category rows, highlighting the one whose object is identical to currentCategory and
	 * marking paid categories with a pack icon.
	 */
	class ListCategoryAdapter extends ListsAdapter {

		private LayoutInflater inflater;
		protected ArrayList<ModelInstrumentCategory> category;

		public ListCategoryAdapter(Context act, ArrayList<ModelInstrumentCategory> category) {
			inflater = LayoutInflater.from(act);
			this.category = category;
		}

		@Override
		public int getCount() {
			return category.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ModelInstrumentCategory current = category.get(position);

			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dialog_instrument_category, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.TextName);
				holder.imagePack = (ImageView) convertView.findViewById(R.id.ImagePack);
				holder.linearCategory = (LinearLayout) convertView.findViewById(R.id.LinearCategory);
				convertView.setTag(holder);
				Util.changeFont((ViewGroup) convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(current.getName());
			// Compares by reference, so a category equal in content but held as a different object
			// is not highlighted.
			if (current == currentCategory) {
				holder.linearCategory.setBackgroundColor(act.getResources().getColor(R.drawable.black));
				holder.name.setTypeface(null, Typeface.BOLD);
				holder.name.setTextColor(act.getResources().getColor(R.drawable.white));
			} else {
				holder.linearCategory.setBackgroundColor(act.getResources().getColor(R.drawable.kilamanjaro));
				holder.name.setTypeface(null, Typeface.NORMAL);
				holder.name.setTextColor(act.getResources().getColor(R.drawable.yellow));
			}
			if (current.isPaid())
				holder.imagePack.setVisibility(View.VISIBLE);
			else
				holder.imagePack.setVisibility(View.GONE);
			return convertView;
		}

		class ViewHolder {
			TextView name;
			ImageView imagePack;
			LinearLayout linearCategory;
		}
	}

	/**
	 * Adapts a View.OnClickListener to a clickable span, so a tap on the span's text runs that
	 * listener with the text widget.
	 */
	static class InternalURLSpan extends ClickableSpan {
		View.OnClickListener mListener;

		public InternalURLSpan(View.OnClickListener listener) {
			mListener = listener;
		}

		@Override
		public void onClick(View widget) {
			mListener.onClick(widget);
		}
	}
}
