/*
 * A feedback form with a phone field, a text field and a five-column grid of attached images,
 * which are supplied by an activity result with request code 2002. Commit validates the phone and
 * text and shows a progress dialog. It then either posts the feedback at once or first compresses
 * each image with Luban and uploads it. Each upload adds its URL to imgUrls, and once the count
 * equals the number of selected images, commit joins them and posts the feedback along with
 * device, network, uuid and version data. Any compression or upload failure ends the attempt
 * through commitFailed.
 */
package com.app.ral.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.NetTools;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.me.adapter.FeedBackImgAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class FeedBackActivity extends BaseCompatFragment {
    private EditText feedback_phone_edittext;
    private EditText feedback_edittext;
    private RecyclerView images_listview;
    private TextView commit_btn;
    private FeedBackImgAdapter adapter;
    /**
     * Cleared before each commit that has images and filled by the upload callbacks; its size is
     * compared with the adapter's image count to detect completion.
     */
    private List<String> imgUrls = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * Read from the fragment arguments in initDatas, so the fragment must be created with an
     * arguments bundle containing "uuid".
     */
    private String uuid;

    @Override
    public int getContentView() {
        return R.layout.feedback_layout;
    }

    @Override
    public void initViews() {
        feedback_phone_edittext = getView(R.id.feedback_phone_edittext);
        feedback_edittext = getView(R.id.feedback_edittext);
        images_listview = getView(R.id.images_listview);
        commit_btn = getView(R.id.commit_btn);
        commit_btn.getLayoutParams().width = getViewWidth(621);
    }

    @Override
    public void initListeners() {

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_CLOSE));
            }
        });
        // Lays the selected images out in 5 columns.
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), images_listview, 5);
        // The decoration only calls super, so items keep the default offsets.
        images_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
            }
        });
        // Both fields share one watcher, so the button state always reflects the pair.
        feedback_edittext.addTextChangedListener(textWatcher);
        feedback_phone_edittext.addTextChangedListener(textWatcher);
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is validated before the text, so a button enabled by a single filled
                // field can still be rejected here.
                if (!Utils.isPhoneNumberValid(feedback_phone_edittext.getText().toString())) {
                    ToastUtils.toastCenter(getActivity(), getString(R.string.unvalid_phone));
                    return;
                }
                if (TextUtils.isEmpty(feedback_edittext.getText().toString())) {
                    ToastUtils.toastCenter(getActivity(), getString(R.string.empty_feedback_text));
                    return;
                }
                progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.committing));
                // Back can dismiss the dialog, but the compression and upload already started
                // still run to completion.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                // Disabled to block repeat submits; it is re-enabled only by commitFailed or by a
                // failed server response.
                commit_btn.setEnabled(false);
                // With no images, the feedback goes straight to commit with an empty attachIds.
                if (adapter.getImgs() == null || adapter.getImgs().isEmpty()) {
                    commit();
                } else {
                    // Cleared so URLs from an earlier failed attempt are not counted toward this
                    // one.
                    imgUrls.clear();
                    compressImg(adapter.getImgs());
                }
            }
        });

    }

    @Override
    public void initDatas() {
        uuid = getArguments().getString("uuid");
        adapter = new FeedBackImgAdapter(getActivity());
        images_listview.setAdapter(adapter);
    }

    private void compressImg(ArrayList<String> imgs) {
        // Luban calls onSuccess once per compressed file, and each call starts its own upload.
        Luban.with(getActivity())
                .load(imgs)
                .setCompressListener(new OnCompressListener() { //设置回调
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        uploadImgs(file);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed compression ends the commit as a failed upload does.
                        e.printStackTrace();
                        commitFailed();
                    }
                }).launch();    //启动压缩
    }

    private void uploadImgs(File file) {
        SystemBiz.uploadImg(getActivity(), file, new OnHttpRequestListener<String>(){
            @Override
            public void onResult(int code, String msg, String url) {
                // URLs are added in the order uploads finish, which can differ from the selection
                // order. A failed upload ends the commit, so feedback is never sent without it.
                if (code != 0 || TextUtils.isEmpty(url)) {
                    commitFailed();
                    return;
                }
                imgUrls.add(url);
                // With 3 images selected, the third successful upload makes the sizes equal at 3
                // and triggers the single commit.
                if (imgUrls.size() == adapter.getImgs().size()) {
                    commit();
                }
            }
        });
    }

    /** Ends a commit whose images could not be compressed or uploaded. */
    private void commitFailed() {
        // The dialog was shown in the commit click handler, which runs before any compression or
        // upload.
        progressDialog.dismiss();
        commit_btn.setEnabled(true);
        // The toast is skipped once the fragment is detached, since getString would then fail.
        if (isAdded()) ToastUtils.showShort(getActivity(), getString(R.string.commit_err), Gravity.CENTER);
    }

    private void commit() {
        // Joins the URLs with commas, e.g. ["a","b","c"] becomes "a,b,c"; no images gives "".
        String attachIds = "";
        if (!imgUrls.isEmpty()) {
            for (int i = 0; i < imgUrls.size(); i++) {
                if (i < imgUrls.size() - 1) {
                    attachIds += imgUrls.get(i) + ",";
                } else {
                    attachIds += imgUrls.get(i);
                }
            }
        }

        JSONObject params = new JSONObject();
        try {
            params.put("attachIds", attachIds);
            params.put("client", 1);
            // The device number is read from the app-wide static at send time.
            params.put("edgeNo", App.selectBoxDeviceNo);
            params.put("mobile", feedback_phone_edittext.getText().toString());
            params.put("attachIds", attachIds);
            params.put("content", feedback_edittext.getText().toString());
            // IP and network type are sampled when the request is built, not when the form opened.
            params.put("ipaddr", NetTools.getInstance().getIp(getActivity()));
            params.put("networkType", NetTools.getInstance().getNetType(getActivity()));
            params.put("uuid", uuid);
            params.put("version", Utils.obtainVersionName(getActivity()));

            SystemBiz.commitFeedBack(getActivity(), params, new OnHttpRequestListener<HttpResultBean>() {
                @Override
                public void onResult(int code, String msg, HttpResultBean result) {
                    // getActivity is null if the fragment detached before the response.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        progressDialog.dismiss();
                        if (result!=null && result.code == 0) {
                            ToastUtils.showShort(getActivity(), getString(R.string.commit_ok), Gravity.CENTER);
                            // Posting on the button delays the close broadcast by 500 ms so the
                            // success toast shows before the panel closes.
                            commit_btn.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_CLOSE));
                                }
                            }, 500);
                        } else {
                            // The button is re-enabled so the user can retry with the same input.
                            commit_btn.setEnabled(true);
                            ToastUtils.showShort(getActivity(), getString(R.string.commit_err), Gravity.CENTER);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only onTextChanged acts: it enables the button at full opacity when either trimmed field has
     * text and dims it to half opacity otherwise, and it changes state only when the current state
     * differs.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming makes whitespace-only input count as empty here, while the commit checks
            // use the untrimmed text.
            String phone = feedback_phone_edittext.getText().toString().trim();
            String text = feedback_edittext.getText().toString().trim();
            if (!TextUtils.isEmpty(phone) || !TextUtils.isEmpty(text)) {
                if (!commit_btn.isEnabled()) {
                    commit_btn.setEnabled(true);
                    commit_btn.setAlpha(1.0f);
                }
            } else {
                if (commit_btn.isEnabled()) {
                    commit_btn.setEnabled(false);
                    commit_btn.setAlpha(0.5f);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Non-OK results return without reaching super.
        if (resultCode != Activity.RESULT_OK)
            return;
        // The list from the picker replaces the adapter's images rather than appending to them.
        if (2002 == requestCode && data != null) {
            ArrayList<String> selectedPhotos = data.getStringArrayListExtra("selectItems");
            adapter.setImgs(selectedPhotos);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
