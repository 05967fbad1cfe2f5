/*
 * Feeds raw ISO-8859-1 text to an HttpRequestParser through addRequestBytes and pulls requests out
 * with parse. Parse returns null while the buffered bytes hold no complete request, returns one
 * request per call, and throws HttpException carrying an HTTP status for malformed or oversize
 * input. Each test builds a fresh parser with small limits so the limit cases need only short
 * strings. The same file also checks Cookie parsing and Set-Cookie formatting, and HttpUtils date
 * formatting and parsing.
 */
package flex.messaging.io.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * Rules of the socket server's HTTP request parsing and cookies: requests split over many reads,
 * pipelined requests in order, chunked bodies, the size limits and the Cookie/Set-Cookie forms.
 */
public class HttpRequestParserTest
{
    private static HttpRequestParser parser()
    {
        // The tests treat 100 as the request-line or URI cap (a 120-character path gives 414) and
        // 50 as the body cap (Content-Length 51 gives 413).
        return new HttpRequestParser(100, 50, null, null, null);
    }

    private static void add(HttpRequestParser parser, String text)
    {
        // ISO-8859-1 turns each char into exactly one byte, so string positions equal byte
        // positions, which the byte-at-a-time test relies on.
        parser.addRequestBytes(ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void requestSplitOverReadsCompletesOnlyWithItsLastByte() throws Exception
    {
        String text = "POST /nioamf?x=1 HTTP/1.1\r\nHost: localhost\r\nContent-Length: 5\r\n\r\nhello";
        HttpRequestParser parser = parser();
        // Feeds every byte except the last, one at a time; parse must stay null until the fifth
        // body byte arrives.
        for (int i = 0; i < text.length() - 1; i++)
        {
            add(parser, text.substring(i, i + 1));
            assertNull("complete after " + (i + 1) + " bytes", parser.parse());
        }
        add(parser, text.substring(text.length() - 1));
        HttpRequest request = parser.parse();
        assertEquals("POST", request.getMethod());
        assertEquals("/nioamf?x=1", request.getRequestURI());
        // Header lookup ignores case: "HOST" finds the "Host" header.
        assertEquals("localhost", request.getHeader("HOST"));
        assertEquals("hello", new String(request.getBody(), StandardCharsets.ISO_8859_1));
        // Once the only request has been taken, nothing complete is left, so parse is null again.
        assertNull(parser.parse());
    }

    @Test
    public void pipelinedRequestsComeOutInOrderWithIncreasingSequenceIds() throws Exception
    {
        HttpRequestParser parser = parser();
        // One buffer holds /a with no body, /b with the two-byte body "xy", and the start of /c
        // without its closing blank line.
        add(parser, "GET /a HTTP/1.1\r\n\r\nPOST /b HTTP/1.0\r\nContent-Length: 2\r\n\r\nxyGET /c HTTP/1.1\r\n");
        HttpRequest a = parser.parse();
        HttpRequest b = parser.parse();
        assertEquals("/a", a.getRequestURI());
        assertEquals(0, a.getBody().length);
        assertEquals("/b", b.getRequestURI());
        assertEquals("HTTP/1.0", b.getHttpVersion());
        assertEquals("xy", new String(b.getBody(), StandardCharsets.ISO_8859_1));
        assertTrue(b.getSequenceId() > a.getSequenceId());
        // /c still lacks the CRLF that ends its headers, so it appears only after that CRLF is
        // added.
        assertNull(parser.parse());
        add(parser, "\r\n");
        assertEquals("/c", parser.parse().getRequestURI());
    }

    @Test
    public void chunkedBodyIsJoinedAndTrailersBecomeHeaders() throws Exception
    {
        HttpRequestParser parser = parser();
        // The first chunk size line carries an extension, ";ext=1", which must not change the
        // size; the three bytes "abc" arrive, but no closing chunk yet.
        add(parser, "POST /x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n3;ext=1\r\nabc\r\n");
        assertNull(parser.parse());
        // Hex A is 10 bytes, and the 0-size chunk ends the body; the trailer line after it is then
        // readable as a header, again ignoring case.
        add(parser, "A\r\n0123456789\r\n0\r\nX-Trailer: t\r\n\r\n");
        HttpRequest request = parser.parse();
        assertEquals("abc0123456789", new String(request.getBody(), StandardCharsets.ISO_8859_1));
        assertEquals("t", request.getHeader("x-trailer"));
    }

    @Test
    public void limitsAndMalformedRequestsGiveTheirStatus() throws Exception
    {
        // A 120-character path exceeds the cap of 100 even when the request line never ends, so
        // the limit is enforced before the line is complete.
        assertStatus(414, "GET /" + repeat('a', 120) + " HTTP/1.1\r\n\r\n");
        assertStatus(414, "GET /" + repeat('a', 120));
        // A declared length of 51 is over the body cap of 50 and is refused from the header alone,
        // before any body bytes.
        assertStatus(413, "POST / HTTP/1.1\r\nContent-Length: 51\r\n\r\n");
        // Two chunks of hex 20 (32 bytes each) add up to 64 bytes, over 50; the failure comes at
        // the second chunk's size line, before its data.
        assertStatus(413, "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n20\r\n" + repeat('a', 32) + "\r\n20\r\n");
        // The remaining cases are a non-numeric length, a request line with no version, a header
        // line with no colon, an unsupported version (505), and a transfer coding other than
        // chunked alone (501).
        assertStatus(400, "POST / HTTP/1.1\r\nContent-Length: x\r\n\r\n");
        assertStatus(400, "GET /\r\n\r\n");
        assertStatus(400, "GET / HTTP/1.1\r\nno colon\r\n\r\n");
        assertStatus(505, "GET / HTTP/2.0\r\n\r\n");
        assertStatus(501, "POST / HTTP/1.1\r\nTransfer-Encoding: gzip, chunked\r\n\r\n3\r\nabc\r\n0\r\n\r\n");
    }

    /**
     * The whole text goes in at once, and parse must throw; fail raises an AssertionError, which
     * the HttpException catch does not swallow.
     */
    private static void assertStatus(int status, String text)
    {
        HttpRequestParser parser = parser();
        add(parser, text);
        try
        {
            parser.parse();
            fail("no HttpException for " + text);
        }
        catch (HttpException e)
        {
            assertEquals(text, status, e.getHttpStatusCode());
        }
    }

    private static String repeat(char c, int n)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(c);
        return sb.toString();
    }

    @Test
    public void webSocketDraft76HandshakeCarriesItsEightKeyBytes() throws Exception
    {
        HttpRequestParser parser = parser();
        // A handshake with Key1 and Key2 headers needs eight bytes after the blank line, so seven
        // bytes leave parse returning null.
        add(parser, "GET /ws HTTP/1.1\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key1: 1\r\nSec-WebSocket-Key2: 2\r\n\r\n1234567");
        assertNull(parser.parse());
        add(parser, "8");
        HttpRequest request = parser.parse();
        assertTrue(request.isWebSocket());
        // The eight key bytes become the request body.
        assertArrayEquals("12345678".getBytes(StandardCharsets.ISO_8859_1), request.getBody());
    }

    @Test
    public void cookiesAreReadFromEveryCookieHeaderAndWrittenAsSetCookieValues() throws Exception
    {
        HttpRequestParser parser = parser();
        // The $Version attribute is skipped, quotes around a value are removed, and a second
        // Cookie header adds its cookies after the first header's ones, in order.
        add(parser, "GET / HTTP/1.1\r\nCookie: $Version=1; AMFSessionId=\"abc\"; b=2\r\nCookie: c=\r\n\r\n");
        List<Cookie> cookies = parser.parse().getCookies();
        assertEquals(3, cookies.size());
        assertEquals("AMFSessionId", cookies.get(0).getName());
        assertEquals("abc", cookies.get(0).getValue());
        assertEquals("2", cookies.get(1).getValue());
        assertEquals("", cookies.get(2).getValue());

        Cookie cookie = new Cookie("AMFSessionId", "abc");
        assertEquals("AMFSessionId=abc", cookie.toString());
        cookie.setPath("/");
        cookie.setDomain("localhost");
        cookie.setSecure(true);
        cookie.setHttpOnly(true);
        // The attributes come out in the order Domain, Path, Secure, HttpOnly, not in the order
        // the setters were called.
        assertEquals("AMFSessionId=abc; Domain=localhost; Path=/; Secure; HttpOnly", cookie.toString());
        cookie.setMaxAge(0);
        // Setting Max-Age also writes an Expires attribute; only its prefix is compared here, not
        // the date.
        assertTrue(cookie.toString().contains("; Max-Age=0; Expires="));
    }

    @Test
    public void httpDatesRoundTripInEveryAllowedForm()
    {
        // 784111777000 ms is the instant written in all three strings; the same instant must parse
        // from the RFC 1123 form, the form with a weekday name and a two-digit year, and the
        // asctime form with a space-padded day.
        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", HttpUtils.toHttpDate(784111777000L));
        assertEquals(784111777000L, HttpUtils.parseHttpDate("Sun, 06 Nov 1994 08:49:37 GMT"));
        assertEquals(784111777000L, HttpUtils.parseHttpDate("Sunday, 06-Nov-94 08:49:37 GMT"));
        assertEquals(784111777000L, HttpUtils.parseHttpDate("Sun Nov  6 08:49:37 1994"));
        // A null date parses to -1 rather than throwing.
        assertEquals(-1L, HttpUtils.parseHttpDate(null));
    }
}
