/*
 * STAND-IN. The publisher's back office, the licence server that the locally deployed server asks
 * for its own licences and reports its clients' usage to, can't be had here. This stand-in is
 * written from the server's own calls (LicenseRequestorImpl and KeySetSyncPaginator, which post a
 * binary message over HTTP through BinaryRequestSenderImpl and read the first message of the
 * answer): it reads each message with the project's record classes and always refuses. A
 * capability request gets an ERROR record built from what was asked (the server's host id, and
 * each activation id as not available); a sync message gets an ERROR record naming
 * SIGNATURE_INVALID, the back-office error the sync throttles read (the stand-in holds no key of
 * the server, so no signature of its can be accepted). It makes no licence, key or signed grant.
 */
package com.tellenix.backoffice;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.BackOfficeServerError;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropStatusCode;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.StatusList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers every binary message posted to it, on any path of a loopback port, with a refusal.
 * Start it with {@link #start(int)} (port 0 takes a free one) or from the command line with the
 * port as the one argument; {@link #getUrl()} is the address to give the server as its back
 * office.
 */
public final class BackOfficeStandIn implements AutoCloseable {

    private final HttpServer server;

    /** The messages received, first message of each post, in the order they came. */
    private final List<Record.PropertyMap> received = new CopyOnWriteArrayList<>();

    private BackOfficeStandIn(HttpServer server) {
        this.server = server;
    }

    public static BackOfficeStandIn start(int port) throws IOException {
        final BackOfficeStandIn standIn = new BackOfficeStandIn(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        standIn.server.createContext("/", standIn::answer);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }

    public String getUrl() {
        final InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public List<Record.PropertyMap> getReceived() {
        return new ArrayList<>(received);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            final Record request = new Record();
            request.parseAll(in.readAllBytes());
            if (request.getRecordCount() == 0) {
                throw new Record.ParseException("no message");
            }
            final Record.PropertyMap message = request.getProperties(0);
            received.add(message);
            final byte[] refusal = refuse(message).getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, refusal.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refusal);
            }
        } catch (FlxException e) {
            // not a message: refused as a bad request
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** The ERROR record that answers a message. */
    private static Record refuse(Record.PropertyMap message) {
        final Record answer = new Record();
        final Record.PropertyMap error = answer.addRecord(PropMessageType.ERROR);
        final StatusList status = new StatusList();
        if (message.isMessageType(PropMessageType.CAPABILITY_REQUEST)) {
            final CapabilityRequestRecord request = new CapabilityRequestRecord(message);
            error.addStringValue(PropName.ERROR, "no licence for " + request.getTransactionId());
            final ActivationId[] asked = request.getActivationIds();
            for (ActivationId id : asked != null ? asked : new ActivationId[0]) {
                status.add(PropStatusCode.FEATURE_NOT_AVAILABLE, id.getId());
            }
        } else {
            error.addStringValue(PropName.ERROR, BackOfficeServerError.SIGNATURE_INVALID.name());
            status.add(PropStatusCode.BAD_REQUEST, message.getMessageType().name());
        }
        error.setStatusList(status);
        return answer;
    }
}
