/*
 * Serves as OkHttp's Authenticator: OkHttp calls authenticate on each 401 and sends again whatever
 * request it gets back, so the three-message NTLM exchange runs as two retries. jcifs builds the
 * Type 1 and Type 3 messages from the constructor's credentials and the shared FLAGS.
 */
package com.talvelio.NTLMPackage;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers a server's NTLM challenge on the same connection: a bare "NTLM" gets a Type 1 message,
 * "NTLM <challenge>" gets the Type 3 answer. A bare "NTLM" after either was sent means the server
 * refused it, and null ends the exchange so the 401 reaches the caller.
 */
public class NTLMAuthenticator implements Authenticator {
    private static final int FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_NTLM | NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE
            | NtlmFlags.NTLMSSP_REQUEST_TARGET;

    private final String userName;
    private final String password;
    private final String domain;
    private final String workstation;

    public NTLMAuthenticator(String userName, String password, String domain, String workstation) {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
        this.workstation = workstation;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // Any Authorization on the refused request counts, whether it held the Type 1 or the Type
        // 3, so a bare challenge after either ends the exchange instead of starting it over.
        boolean sent = response.request().header("Authorization") != null;
        for (String header : response.headers("WWW-Authenticate")) {
            String message;
            if (header.startsWith("NTLM ")) {
                // substring(5) drops the "NTLM " prefix; the Type 3 answer is computed from the
                // server nonce carried in this decoded Type 2.
                Type2Message type2 = new Type2Message(Base64.decode(header.substring(5).trim()));
                message = Base64.encode(new Type3Message(type2, password, domain, userName, workstation, FLAGS).toByteArray());
            } else if (header.equals("NTLM") && !sent) {
                message = Base64.encode(new Type1Message(FLAGS, domain, workstation).toByteArray());
            } else {
                // Other schemes offered in the same response, such as Negotiate or Basic, are
                // passed over so that an NTLM header later in the list is still found.
                continue;
            }
            return response.request().newBuilder().header("Authorization", "NTLM " + message).build();
        }
        return null;
    }
}
