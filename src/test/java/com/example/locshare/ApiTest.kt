/*
 * Checks Api without screens. It tests normalizeBaseUrl on good and bad addresses, and checks that
 * a server error, a bad address and an unreachable server each end in onError with the expected
 * code.
 */
package com.example.locshare

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApiTest : PhoneTest() {

    @Test fun normalizeBaseUrlKeepsHttpUrlsWithAHostWithoutTrailingSlashes() {
        assertEquals("https://locshare.example", Api.normalizeBaseUrl("https://locshare.example//"))
        assertEquals("http://10.0.2.2:8080/app", Api.normalizeBaseUrl(" http://10.0.2.2:8080/app/ "))
        listOf("", "locshare.example", "ftp://locshare.example", "https://").forEach { assertNull(it, Api.normalizeBaseUrl(it)) }
    }

    @Test fun everyFailureReachesOnErrorWithACode() {
        val base = "https://locshare.example"
        assertEquals("没有这个用户|NO_USER", call { Api.resetPassword(base, "nobody", "cat", "secret1", it) })
        assertEquals("服务器地址不合法|NETWORK", call { Api.login("not a url", "alice", "secret1", it) })
        run("server off")
        // Only the code is compared, because the message carries the IOException text.
        assertEquals("NETWORK", call { Api.login(base, "alice", "secret1", it) }.substringAfter("|"))
    }
}
