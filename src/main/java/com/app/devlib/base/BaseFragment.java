/*
 * Fragment base that inflates getContentView into the public view field and marks isInit once that
 * view is created. Size scaling and activity starts that return a result are routed through the
 * hosting activity.
 */
package com.app.devlib.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * 抽象的Fragment基类
 *
 */
public abstract class BaseFragment extends Fragment implements OnClickListener{

	public View view;
    public boolean isInit = false;

    public abstract int getContentView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout_ attributes are not applied
        // against the container.
        view = inflater.inflate(getContentView(), null);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isInit = true;
    }

	@Override
	public void onClick(View v) {
		
	}

    public int getViewWidth(int width){
        // The host must be a BaseActivity; any other host makes this cast throw
        // ClassCastException.
        BaseActivity act = (BaseActivity)getActivity();
        return act.getViewWidth(width);
    }

    public int getViewHeight(int height){
        BaseActivity act = (BaseActivity)getActivity();
        return act.getViewHeight(height);
    }
	
	protected <T extends View> T getView(int id) {
		return view.findViewById(id);        
	}

	protected <T extends View> T getView(View root, int id) {
		return root.findViewById(id);
	}

    public void openForActivityResult(Intent intent, int requestCode) {
		// Started from the activity, so the result arrives in the activity's onActivityResult
		// rather than in this fragment's.
		getActivity().startActivityForResult(intent, requestCode);
	}

}
