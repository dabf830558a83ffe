/*
 * Lists the states a cloud account can be in, each tagged with its qid; only Valid also keeps a
 * last-verified time, which defaults to -1.
 */
package com.zendavel.cloud

sealed class CloudState(
    val qid: String,
) {

    class NoNetwork(qid: String) : CloudState(qid)
    class NotVerified(qid: String) : CloudState(qid)
    class Valid(qid: String, val lastVerifiedDate: Long = -1) : CloudState(qid)
    class Verifying(qid: String) : CloudState(qid)
    class InvalidToken(qid: String) : CloudState(qid)
    class Error(qid: String) : CloudState(qid)
}
