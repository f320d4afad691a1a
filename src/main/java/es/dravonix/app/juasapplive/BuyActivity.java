package es.dravonix.app.juasapplive;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.dravonix.app.juasapplive.dao.CreditDao;
import es.dravonix.app.juasapplive.dao.MyPurchaseDAO;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;

import java.util.Locale;

/**
 * Offers the credit packs. A pack is bought through the store; a paid purchase is reported to the
 * backend, which adds its credits, and the new credit is shown.
 */
public class BuyActivity extends AppCompatActivity {

	// The packs: the store's product id, the credits it gives and its price in micros of CURRENCY.
	static final String[] PRODUCTS = {"credits_5", "credits_10", "credits_25"};
	static final int[] CREDITS = {5, 10, 25};
	static final long[] PRICES_MICRO = {990000, 1790000, 3990000};
	static final String CURRENCY = "EUR";

	Context context;
	TextView creditText;
	TextView resultText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		setTitle(R.string.buy_title);
		context = this;

		creditText = (TextView) findViewById(R.id.buy_credit);
		resultText = (TextView) findViewById(R.id.buy_result);
		showCredit(DataStore.lastCredit);

		LinearLayout packs = (LinearLayout) findViewById(R.id.buy_packs);
		for (int i = 0; i < PRODUCTS.length; i++) {
			Button button = new Button(this);
			button.setText(getString(R.string.buy_pack, CREDITS[i],
					String.format(new Locale("es", "ES"), "%.2f €", PRICES_MICRO[i] / 1000000.0)));
			final int pack = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy(pack);
				}
			});
			packs.addView(button);
		}

		try {
			Tracker t = ((JuasappLiveApplication) getApplication()).getDefaultTracker();
			t.setScreenName(DataStore.PURCHASES_SCREEN_NAME);
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void buy(int pack) {
		StoreBilling.Purchase purchase = StoreBilling.purchase(PRODUCTS[pack]);
		if (purchase == null) {
			resultText.setText(R.string.buy_not_made);
			return;
		}
		new AddPurchaseTask(pack, purchase).execute();
	}

	void showCredit(int credit) {
		// Exactly 1 takes the singular string, anything else the plural.
		String format = getString(credit == 1 ? R.string.credit : R.string.credits);
		creditText.setText(String.format(format, credit));
	}

	/**
	 * Reports the paid purchase, then reads the credit again. credit stays -99 when it was not
	 * read.
	 */
	class AddPurchaseTask extends AsyncTask<Void, Void, Boolean> {

		int pack;
		StoreBilling.Purchase purchase;
		int credit = -99;

		AddPurchaseTask(int pack, StoreBilling.Purchase purchase) {
			this.pack = pack;
			this.purchase = purchase;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean added = false;
			try {
				String did = Utils.getDID(context);
				added = MyPurchaseDAO.addPurchase(did, "gplay", purchase.getReceipt(), PRODUCTS[pack],
						String.valueOf(PRICES_MICRO[pack]), CURRENCY);
				if (added) {
					credit = CreditDao.getUserCredit(did, context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return added;
		}

		@Override
		protected void onPostExecute(Boolean added) {
			if (!added) {
				resultText.setText(R.string.buy_not_registered);
				return;
			}
			resultText.setText(R.string.buy_done);
			if (credit != -99) {
				DataStore.lastCredit = credit;
				showCredit(credit);
			}
		}
	}
}
