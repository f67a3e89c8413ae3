/*
 * Before the tests, two signature records for form test_signbill are stored in the host table
 * t_host_casign, and the tests then check the results of verifySignById and verifySignByIds. Both
 * records carry the same RSA signature over "amount=100". Record 7001 holds that data, record 7002
 * holds different data, and id 7003 has no record at all.
 */
package kd.bos.servicehelper.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostDb;
import host.HostRunner;

public class SignServiceHelperTest {

    private static final String FORM = "test_signbill";

    @BeforeClass
    public static void signTwoBills() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostDb.init();
        // A fresh key pair is made on each run, and the Base64 public key is stored in each row
        // beside the signature and algorithm name.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("amount=100".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        JSONArray rows = new JSONArray();
        rows.add(row(7001L, "amount=100", signature, publicKey));
        // 7002 reuses the signature made over "amount=100" while its data is "amount=900", so its
        // check must fail.
        rows.add(row(7002L, "amount=900", signature, publicKey));
        JSONObject tables = new JSONObject();
        tables.put("t_host_casign", rows);
        HostDb.load(tables);
    }

    private static JSONObject row(long id, String data, String signature, String publicKey) {
        JSONObject row = new JSONObject();
        row.put("fformid", FORM);
        row.put("fdataid", id);
        row.put("fdata", data);
        row.put("fsignature", signature);
        row.put("fpublickey", publicKey);
        row.put("falgorithm", "SHA256withRSA");
        return row;
    }

    @Test
    public void verifySignByIdTakesTheIdInTheResultsKeyType() {
        // The id is given once as the string "7001" and once as the long 7001L, and both must find
        // the record.
        assertTrue(SignServiceHelper.verifySignById(FORM, "7001").isSuccess());
        assertTrue(SignServiceHelper.verifySignById(FORM, 7001L).isSuccess());
    }

    @Test
    public void changedDataFailsAndUnsignedBillHasNoVerdict() {
        assertFalse(SignServiceHelper.verifySignById(FORM, 7002L).isSuccess());
        // An id with no stored record gives null rather than a failed result.
        assertNull(SignServiceHelper.verifySignById(FORM, 7003L));
        // Three ids give two results, because the unsigned 7003 is left out of the list.
        assertEquals(2, SignServiceHelper.verifySignByIds(FORM, java.util.Arrays.asList(7001L, 7002L, 7003L)).size());
    }
}
