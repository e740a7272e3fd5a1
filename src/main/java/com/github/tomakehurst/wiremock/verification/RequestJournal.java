/*
 * Declares a log of received requests that records each request, counts or lists the logged
 * requests matching a pattern, and clears everything on reset.
 */
package com.github.tomakehurst.wiremock.verification;

import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.matching.RequestPattern;

import java.util.List;

public interface RequestJournal {

    int countRequestsMatching(RequestPattern requestPattern);
    List<LoggedRequest> getRequestsMatching(RequestPattern requestPattern);
    void requestReceived(Request request);
    void reset();
}
