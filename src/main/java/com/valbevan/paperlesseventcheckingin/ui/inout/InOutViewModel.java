/*
 * Exposes one read-only text value, which the constructor fills with a fixed message before any
 * observer attaches.
 */
package com.valbevan.paperlesseventcheckingin.ui.inout;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class InOutViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public InOutViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is gallery fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
