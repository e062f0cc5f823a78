/*
 * Retained fragment that only holds a DataProvider. setRetainInstance keeps this instance across
 * activity recreation, so a provider set through setDataProvider is still returned by
 * getDataProvider after a configuration change.
 */
package com.bravano.vvportal.fragment.home;

import android.content.Context;
import android.os.Bundle;

import com.bravano.vvportal.VvpBaseFragment;
import com.bravano.vvportal.provider.DataProvider;

public class HomeProviderFragment extends VvpBaseFragment {

    /**
     * Null until setDataProvider is called.
     */
    private DataProvider dataProvider;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    public void setDataProvider(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }
}
