/*
 * A thin subclass of AbsContainerFragment: newInstance attaches the given Bundle as arguments,
 * both view callbacks defer to the base class, and reload has an empty body.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.fragment.AbsContainerFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

public class ContainerFragment extends AbsContainerFragment {

    public static final String ARG_FRAG = "ARG_FRAG";

    public static ContainerFragment newInstance(Bundle args) {
        ContainerFragment fragment = new ContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void reload() {
    }
}
