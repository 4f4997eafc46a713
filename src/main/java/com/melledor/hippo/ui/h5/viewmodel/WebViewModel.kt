package com.melledor.hippo.ui.h5.viewmodel

import com.melledor.common.base.ACZBaseViewModel

/**
 * The H5 page's view model: the page does its work in the WebView and its JS bridge, so this holds
 * nothing beyond the base.
 */
class WebViewModel : ACZBaseViewModel()
