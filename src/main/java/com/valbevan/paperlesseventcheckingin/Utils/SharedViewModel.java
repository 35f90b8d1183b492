/*
 * Holds a show-all flag and a file name as observable values that stay null until set. The setters
 * use setValue, so they must run on the main thread.
 */
package com.valbevan.paperlesseventcheckingin.Utils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SharedViewModel extends ViewModel {

    private MutableLiveData<Boolean> isShowingAll = new MutableLiveData<>();
    private MutableLiveData<String> fileName = new MutableLiveData<>();

    public LiveData<Boolean> getIsShowingAll() {
        return isShowingAll;
    }

    public LiveData<String> getFileName() {
        return fileName;
    }

    public void setIsShowingAll(Boolean val){
        isShowingAll.setValue(val);
    }

    public void setFileName(String text){
        fileName.setValue(text);
    }

}
