/*
 * Holds no state: an empty view model for the check-in screen.
 */
package com.valbevan.paperlesseventcheckingin.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
