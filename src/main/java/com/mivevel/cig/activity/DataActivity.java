/*
 * Collects the submission form: mediator code, offer number, name, user type and one or two
 * document types. The text fields are edited directly. The three pickers open list dialogs and
 * store the chosen value in userType, cardType and cardType2. On create, every field is refilled
 * from Preferences. On Begin, checkForm validates the input, writes each value back under the
 * "saved_" keys that PhotoActivity and CheckActivity read, and moves on to InfoActivity. A
 * "show_first_warning" key in the navigation data adds an introductory dialog.
 */
package com.mivevel.cig.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevel.cig.Globals;
import com.mivevel.cig.R;
import com.mivevel.cig.view.TintImageView;
import com.mivevel.framework.controllers.BaseActivity;
import com.mivevel.framework.utils.Dialogs;
import com.mivevel.framework.utils.GeneralUtils;
import com.mivevel.framework.utils.NavigationUtils;
import com.mivevel.framework.utils.Preferences;
import com.mivevel.framework.utils.ResourceUtils;

import java.util.Map;

/**
 * The first form activity, fill it to make further moves.
 */
public class DataActivity extends BaseActivity {

	private EditText etMediatorCode = null;
    private EditText etOfferNumber = null;
    private EditText etName = null;
    private TextView etUserType = null;
    private TextView etCardType = null;
    private TextView etCardType2 = null;    // second card, shown for the fifth card type
    private TintImageView ivStart = null;   // Begin button

	// the parameter is saved in preferences as well
	private String userType = null;
    /**
     * -1 means nothing has been picked; otherwise this is the 0-based picker index from 0 to 4.
     * Index 4 also requires cardType2.
     */
    private int cardType = -1;
    /**
     * Ranges from 0 to 3 because the second picker offers only the first four types. It is not
     * reset when cardType moves away from 4.
     */
    private int cardType2 = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		mLayoutResId = R.layout.activity_data;

        super.onCreate(savedInstanceState);

        toolbar.setNavigationIcon(null);		// no navigation icon
		setToolbarTitle(getString(R.string.data_title));

        etUserType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // first, hide keyboard (e.g. you entered and immediately clicked user type)
                GeneralUtils.hideKeyboard(getWindow());

                Dialogs.create().setTitle(getString(R.string.data_pls_select)).setCancelAble(true).setIsListDialog().setListContent(new String[] {
                        getString(R.string.data_user_type1),
                        getString(R.string.data_user_type2)
                }).setListItemClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 maps to USER_TYPES[0] and any other index to USER_TYPES[1]. The
                        // stored value therefore doesn't depend on the translated labels.
                        if (which == 0) {
                            etUserType.setText(getString(R.string.data_user_type1));
                            userType = Globals.USER_TYPES[0];
                        } else {
                            etUserType.setText(getString(R.string.data_user_type2));
                            userType = Globals.USER_TYPES[1];
                        }
                    }
                }).showDialog(DataActivity.this);
            }
        });

        etCardType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

				GeneralUtils.hideKeyboard(getWindow());

				Dialogs.create().setTitle(getString(R.string.data_pls_select)).setCancelAble(true).setIsListDialog().setListContent(new String[] {
                        getString(R.string.data_card_type1),
                        getString(R.string.data_card_type2),
                        getString(R.string.data_card_type3),
						getString(R.string.data_card_type4),
						getString(R.string.data_card_type5)
                }).setListItemClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label is found by building the resource name data_card_type1 to
                        // data_card_type5 from the index. Those names must keep the same order as
                        // the list above.
                        etCardType.setText(ResourceUtils.getStringId("data_card_type"+(which+1), DataActivity.this));
                        cardType = which;
						// Picking another type hides the second picker but leaves cardType2 as it
						// was.
						etCardType2.setVisibility(which == 4 ? View.VISIBLE : View.GONE);
                    }
                }).showDialog(DataActivity.this);
            }
        });

        etCardType2.setOnClickListener(new View.OnClickListener() {		// shown only when the fifth card type is selected
            @Override
            public void onClick(View v) {

                GeneralUtils.hideKeyboard(getWindow());

                Dialogs.create().setTitle(getString(R.string.data_pls_select)).setCancelAble(true).setIsListDialog().setListContent(new String[] {
                        getString(R.string.data_card_type1),
                        getString(R.string.data_card_type2),
                        getString(R.string.data_card_type3),
                        getString(R.string.data_card_type4)
                }).setListItemClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same naming rule as the first picker, limited to indexes 0 to 3.
                        etCardType2.setText(ResourceUtils.getStringId("data_card_type"+(which+1), DataActivity.this));
                        cardType2 = which;
                    }
                }).showDialog(DataActivity.this);
            }
        });

		ivStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				GeneralUtils.hideKeyboard(getWindow());

				checkForm();
			}
		});

		// restore saved values
		etMediatorCode.append(Preferences.getInstance(this).getString("saved_mediator_number", ""));
		etOfferNumber.append(Preferences.getInstance(this).getString("saved_offer", ""));
		etName.append(Preferences.getInstance(this).getString("saved_name", ""));

		// user type
		userType = Preferences.getInstance(this).getString("saved_user_type", null);

		if (userType != null) {
			if (userType.equals(Globals.USER_TYPES[0]))
				etUserType.append(getString(R.string.data_user_type1));
			else
				etUserType.append(getString(R.string.data_user_type2));
		}

		// first card type
		cardType = Preferences.getInstance(this).getInt("saved_card_type", -1);
		if (cardType != -1) {
			etCardType.setText(ResourceUtils.getStringId("data_card_type"+(cardType+1), DataActivity.this));
		}

		// second card type
		cardType2 = Preferences.getInstance(this).getInt("saved_card_type2", -1);
		// The saved second type is shown only when the saved first type is 4; otherwise nothing is
		// done with it here.
		if (cardType == 4 && cardType2 != -1) {
			etCardType2.setText(ResourceUtils.getStringId("data_card_type" + (cardType2 + 1), DataActivity.this));
			etCardType2.setVisibility(View.VISIBLE);
		}

		// Only whether the key is present matters; its value is never read.
		Map<?, ?> data = (Map<?, ?>) NavigationUtils.getData(this);
		if (data.containsKey("show_first_warning")) {

			Dialogs.create().setTitle(getString(R.string.data_first_title)).setText(getString(R.string.data_first_subtitle)).showDialog(this);
		}
    }

    /**
     * Check all the fields of the form
     */
    private void checkForm() {

        String name = etName.getText().toString();
        String offerNum = etOfferNumber.getText().toString();
        String mediatorCode = etMediatorCode.getText().toString();

        // 1st level check
        if (name.isEmpty() ||
                offerNum.isEmpty() ||
                mediatorCode.isEmpty() ||
                userType == null ||
                cardType == -1 ||
            	(cardType == 4 && cardType2 == -1)
        ) {
            Dialogs.create().setText(getString(R.string.error_fill_all_fields)).showDialog(this);
			return;
        }

        // 2nd level check
        if (offerNum.length() < 10) {
            Dialogs.create().setText(getString(R.string.error_offer_length)).showDialog(this);
			return;
		}

        // 3rd level check
        if (mediatorCode.length() < 9 || !mediatorCode.startsWith("12")) {
            Dialogs.create().setText(getString(R.string.error_mediator)).showDialog(this);
			return;
		}

        // ok, let's go next and save everything
        Preferences.getInstance(this).setString("saved_mediator_number", mediatorCode);
        Preferences.getInstance(this).setString("saved_offer", offerNum);
        Preferences.getInstance(this).setString("saved_name", name);
        Preferences.getInstance(this).setString("saved_user_type", userType);
        Preferences.getInstance(this).setInt("saved_card_type", cardType);
        Preferences.getInstance(this).setInt("saved_card_type2", cardType2);

        new NavigationUtils.Builder(this)
                .setTargetActivity(InfoActivity.class)
                .setShouldNavigateForward(true)
                .navigate();

	}
}
