package com.valrelia.android.activity;

import com.valrelia.android.utils.UserLoginUtils;

/**
 * The agreement page for one login type (extra "bundle_name_type_to_license"): agreeing stores
 * the agreement for that type and returns RESULT_OK; back leaves RESULT_CANCELED and stores
 * nothing.
 */
public class LicenseAgreementActivity extends ValreLiaAgreementActivity {

	@Override
	protected void onAgree() {
		UserLoginUtils.saveLicenseAgreed(this, getIntent().getIntExtra("bundle_name_type_to_license", 0));
		setResult(RESULT_OK);
		finish();
	}

}
