/*
 * Holds one fixed string in a MutableLiveData set at construction and exposes it only as read-only
 * LiveData through getText.
 */
package com.valbevan.paperlesseventcheckingin.ui.review;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ReviewViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public ReviewViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is inventory fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
