/*
 * Fragment base that runs initViews, initListeners and initDatas, in that order, once the view
 * exists and after BaseFragment has set view and isInit.
 */
package com.app.devlib.base;

import android.os.Bundle;
import android.view.View;

/**
 * 抽象的Fragment基类
 * 项目中的所有fragment继承的基类
 *
 */
public abstract class BaseCompatFragment extends BaseFragment{

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        initListeners();
        initDatas();
    }

    /**
     * 初始化views
     */
    public abstract void initViews();

    /**
     * 初始化设置监听
     */
    public abstract void initListeners();

    /**
     * 初始化加载数据
     */
    public abstract void initDatas();

    /**
     * Searches the view inflated by BaseFragment, so it may be called only after onCreateView.
     */
    public <T extends View> T findViewById(int id) {
        return view.findViewById(id);        
    }
}
