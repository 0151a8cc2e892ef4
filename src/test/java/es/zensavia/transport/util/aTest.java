/*
 * Tests check the certificate helpers in a against PEM fixtures loaded from /certs on the test
 * classpath. Each test parses its fixtures through load, calls one static overload and compares
 * the result with fixed expected values. The filter test depends on the current clock falling
 * inside or outside each fixture's validity window.
 */
package es.zensavia.transport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

/**
 * Reglas de {@link a} con certificados PEM de fechas fijas:
 * expired (2000-2001), future (2090-2099), short (2020-2060) y long (2020-2080).
 */
class aTest {

    /** Huella SHA-1 de short.pem, según openssl. */
    private static final String SHORT_SHA1 = "1099C87DCAF2EC86D2898D04F64D09264153F398";

    private static X509Certificate load(String name) throws Exception {
        // Try-with-resources closes the stream once the certificate is parsed; the cast holds
        // because an X.509 factory returns X509Certificate.
        try (InputStream in = aTest.class.getResourceAsStream("/certs/" + name + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    void huellaEnHexadecimalConElAlgoritmoIndicado() throws Exception {
        // The expected value is in uppercase, matching the HexFormat used by a, so a lowercase
        // digest would fail.
        assertEquals("1FCFBD58304868CFF5A139B17FF1212958D80BBD03EBFACB2D08F280EAC4B1E2",
                a.a(load("short"), "SHA-256"));
    }

    @Test
    void huellaEnXmlConYSinDeclaracion() throws Exception {
        String withDeclaration = a.a(load("short"), false);
        assertTrue(withDeclaration.startsWith("<?xml"), withDeclaration);
        // The > and < delimiters check that the whole SHA-1 value is the element's text, not just
        // a substring of it.
        assertTrue(withDeclaration.contains(">" + SHORT_SHA1 + "<"), withDeclaration);

        String without = a.a(load("short"), true);
        assertTrue(without.startsWith("<thumbprint"), without);
        assertTrue(without.contains(">" + SHORT_SHA1 + "<"), without);
    }

    @Test
    void filtroDejaSoloLosValidosAhora() throws Exception {
        String[] aliases = {"expired", "short", "future", "long"};
        X509Certificate[] certificates = {load("expired"), load("short"), load("future"), load("long")};
        // The survivors keep their input order, because b appends each alias as it passes
        // checkValidity.
        assertArrayEquals(new String[]{"short", "long"}, a.b(aliases, certificates));
    }

    @Test
    void eligeElQueCaducaMasTardeONullSiNoHay() throws Exception {
        assertEquals("long", a.a(new String[]{"short", "long"}, new X509Certificate[]{load("short"), load("long")}));
        // Swapping the order still gives long, so the choice follows notAfter rather than
        // position.
        assertEquals("long", a.a(new String[]{"long", "short"}, new X509Certificate[]{load("long"), load("short")}));
        // With empty arrays the loop never runs, chosen stays at -1 and the result is null.
        assertNull(a.a(new String[0], new X509Certificate[0]));
    }
}
