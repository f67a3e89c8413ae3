/*
 * Looks up each id in t_host_casign with its own query and keys each result by the row's fdataid,
 * read as a long. It verifies with an RSA key and the stored algorithm name. A malformed signature
 * counts as not verified, while any other error stops the whole call.
 */
package kd.bos.ca;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.HostDb;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;

/**
 * Host stand-in for the CA service: verifies each stored signature (t_host_casign: the signed
 * text, the Base64 signature and X.509 public key) with java.security. Bills without a stored
 * signature get no entry.
 */
public class SignService {

    public static Map<Object, VerifySignInfo> verifySignByIds(String formId, List<Object> ids) {
        Map<Object, VerifySignInfo> result = new HashMap<>();
        String sql = "SELECT fdataid, fdata, fsignature, fpublickey, falgorithm, fsigner FROM t_host_casign"
                + " WHERE fformid = ? AND fdataid = ?";
        try (Connection con = HostDb.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object id : ids) {
                ps.setString(1, formId);
                ps.setString(2, String.valueOf(id));
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        long dataId = rs.getLong(1);
                        boolean ok = verify(rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
                        result.put(dataId, new VerifySignInfo(dataId, rs.getString(6), ok, ok ? "验签通过" : "签名与数据不符"));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("验签失败: " + e.getMessage(), e);
        }
        return result;
    }

    public static SignScheme getSignScheme(String orgId, String formId) {
        String sql = "SELECT fnumber, falgorithm FROM t_host_casignscheme WHERE forgid = ? AND fformid = ?";
        try (Connection con = HostDb.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, orgId);
            ps.setString(2, formId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new SignScheme(orgId, formId, rs.getString(1), rs.getString(2)) : null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static boolean verify(String data, String signature, String publicKey, String algorithm) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        try {
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (java.security.SignatureException e) {
            return false;
        }
    }
}
