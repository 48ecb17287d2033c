/*
 * Receives each decoded EMS frame, posted to the service's mainHandler by handleEmsData.
 */
package com.dorrivio.android.airscaleu.service;

import com.dorrivio.android.airscaleu.bean.EmsDataBean;

public interface OnEmsDataListener {

	void onCallback(EmsDataBean emsDataBean);
}
