/*
 * Receives a request's outcome: the typed response on success, or a PBException on failure.
 */
package com.jalvatia.hound.callback;

import com.jalvatia.hound.exception.PBException;
import com.jalvatia.hound.response.BaseResponse;

/**
 * 应用请求回调.
 */

public interface ResultCallback<T extends BaseResponse> {
    void onReturnSuccess(T resp);

    void onReturnFailed(PBException e);
}
