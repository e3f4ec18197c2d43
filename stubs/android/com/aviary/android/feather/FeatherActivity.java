// Stand-in for the photo editor library's editor Activity. It edits nothing: it hands back the
// image Uri it was started with (the intent's data) with RESULT_OK, in the result's data.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.setData(getIntent().getData());
        setResult(RESULT_OK, result);
        finish();
    }
}
