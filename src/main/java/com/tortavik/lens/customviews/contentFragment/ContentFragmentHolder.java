/*
 * Implemented by the activity that hosts content fragments; the fragments call it to show progress
 * without a title, with a title or with a value, to hide it, to check for ongoing work, to move to
 * another fragment with a transition, plain or stacked, and to go back.
 */
package com.tortavik.lens.customviews.contentFragment;

import android.app.Application;

import androidx.annotation.IdRes;

import com.google.android.material.tabs.TabLayout;
import com.tortavik.lens.helpers.AnimationTransition;

/**
 * The activity side of a ContentFragment: progress, navigation between content fragments and the
 * shared views.
 */
public interface ContentFragmentHolder {
    Application getApplicationFragment();

    TabLayout getTabLayout();

    boolean hasOngoingProcesses();

    void showProgress();

    void showProgress(String title);

    void showProgress(int progress);

    void hideProgress();

    void startFragment(ContentFragment contentFragment, AnimationTransition animationTransition);

    void startFragmentWithStacking(ContentFragment contentFragment, AnimationTransition animationTransition);

    void startFragmentWithStacking(ContentFragment contentFragment, AnimationTransition animationTransition,
            @IdRes int viewId);

    void back();
}
