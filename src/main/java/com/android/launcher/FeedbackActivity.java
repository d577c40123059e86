/*
 * Collects an opinion and a contact from the user, with a live character count under the opinion
 * field. The static helper starts this screen from any activity. Submitting checks that both
 * trimmed fields are non-empty and shows a prompt toast for the first one missing; only then does
 * it close the screen. The back icon closes it directly, and the soft keyboard is hidden whenever
 * the screen pauses.
 */
package com.android.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvivio.launcher.R;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    public static void actionFeedbackActivity(Activity activity) {
        Intent sIntent = new Intent(activity, FeedbackActivity.class);
        activity.startActivity(sIntent);
    }

    private int MAX_OPINION_TEXT_SIZE = 200;  //意见最大长度

    private Button btnCommit;
    private EditText etOpinion;
    private EditText etContact;
    private TextView tvOpinionCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, so it comes ahead of the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_feedback);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_feedback);
        View backView = findViewById(R.id.iv_back);
        backView.setOnClickListener(this);
        btnCommit = (Button) findViewById(R.id.btn_submit);
        btnCommit.setOnClickListener(this);
        etOpinion = (EditText) findViewById(R.id.edit_opinion);
        etContact = (EditText) findViewById(R.id.edit_contact);
        tvOpinionCount = (TextView) findViewById(R.id.tv_text_count);
        // The count starts at 0 before any typing.
        tvOpinionCount.setText(getString(R.string.feedback_opinion_text_count, 0));
        etOpinion.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the whole current text instead of using the callback arguments, so
                // pasting or deleting a range still gives the right total; typing "abc" shows 3.
                int surplusCount = etOpinion.getText().toString().length();
                tvOpinionCount.setText(getString(R.string.feedback_opinion_text_count, surplusCount));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the keyboard on pause keeps it from staying up after this screen leaves the
        // foreground.
        dismissIme();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
            }
            break;
            case R.id.btn_submit: {
                commitFeedback();
            }
        }
    }

    private void commitFeedback() {
        // Both values are trimmed, so input made only of spaces counts as empty; the opinion is
        // checked first, so when both are empty only its prompt appears.
        String strOptions = etOpinion.getText().toString().trim();
        String strContact = etContact.getText().toString().trim();
        if (TextUtils.isEmpty(strOptions)) {
            showToast(R.string.feedback_prompt_input_opinion);
            return;
        }
        if (TextUtils.isEmpty(strContact)) {
            showToast(R.string.feedback_prompt_input_contact);
            return;
        }

        finish();
    }

    public void dismissIme() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The opinion field's window token identifies this activity's window, so the keyboard is
        // hidden whichever field has focus.
        imm.hideSoftInputFromWindow(etOpinion.getWindowToken(), 0);
    }

}
