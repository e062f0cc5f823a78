package com.bravano.vvportal.fragment.home;

import android.content.Context;
import android.os.Bundle;

import com.bravano.vvportal.VvpBaseFragment;
import com.bravano.vvportal.provider.DataProvider;

/**
 * Holds only a DataProvider reference, which stays null until setDataProvider is called.
 */
public class HomeProviderFragment extends VvpBaseFragment {

    private DataProvider dataProvider;

    @Override
    public void L0() {
        super.L0();
    }

    @Override
    protected void b(Context context) {
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        j(true);
    }

    public void setDataProvider(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }
}
