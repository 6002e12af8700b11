package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Play store behind the billing library: the products it sells this app
 * (catalog.json beside this class), the purchases this device's Play account owns, and Play's
 * signing key, a new RSA key pair each run. It answers unpaid: the purchase sheet closes without
 * a payment unless a test has put a paying player in {@link #player}; nothing else sets one.
 */
public final class StandInPlay {
    /** Who sits at the purchase sheet; null: no one pays. Only tests set one. */
    public static volatile Player player;

    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static final Map<String, String> ISSUED = new HashMap<>();
    private static Map<String, JSONObject> sCatalog;
    private static KeyPair sKeys;
    private static int sOrders;

    /** Decides at the purchase sheet whether the product is paid for. */
    public interface Player {
        boolean pays(ProductDetails product);
    }

    private StandInPlay() {
    }

    /** The catalog's product of that id; null when Play does not sell it. */
    static synchronized ProductDetails product(String productId) {
        if (sCatalog == null) {
            sCatalog = new HashMap<>();
            try (InputStream in = StandInPlay.class.getResourceAsStream("catalog.json")) {
                JSONArray products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray("products");
                for (int i = 0; i < products.length(); i++) {
                    sCatalog.put(products.getJSONObject(i).getString("productId"), products.getJSONObject(i));
                }
            } catch (Exception e) {
                throw new IllegalStateException("stand-in Play catalog unreadable", e);
            }
        }
        JSONObject entry = sCatalog.get(productId);
        return entry == null ? null : new ProductDetails(entry);
    }

    static synchronized boolean owns(String productId) {
        for (Purchase p : OWNED.values()) {
            if (p.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    /** The sheet: a purchase, signed by Play and owned from now on, when the player pays; else null. */
    static synchronized Purchase buy(String packageName, ProductDetails product, String accountId, String profileId) {
        Player p = player;
        if (p == null || !p.pays(product)) {
            System.out.println("play: purchase sheet for " + product.getProductId() + " closed unpaid");
            return null;
        }
        try {
            String token = UUID.randomUUID().toString().replace("-", "");
            String data = new JSONObject()
                    .put("orderId", String.format("GPA.3377-%04d-%s", ++sOrders, token.substring(0, 8)))
                    .put("packageName", packageName)
                    .put("productId", product.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("quantity", 1)
                    .put("autoRenewing", BillingClient.ProductType.SUBS.equals(product.getProductType()))
                    .put("acknowledged", false)
                    .putOpt("obfuscatedAccountId", accountId)
                    .putOpt("obfuscatedProfileId", profileId).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys().getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(data, Base64.getEncoder().encodeToString(signer.sign()));
            OWNED.put(token, purchase);
            ISSUED.put(token, data);
            System.out.println("play: " + product.getProductId() + " bought, order " + purchase.getOrderId());
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : OWNED.values()) {
            ProductDetails details = product(p.getProducts().get(0));
            if (details != null && details.getProductType().equals(productType)) {
                list.add(p);
            }
        }
        return list;
    }

    static synchronized boolean consume(String purchaseToken) {
        boolean owned = OWNED.remove(purchaseToken) != null;
        System.out.println("play: consume " + purchaseToken + (owned ? "" : ": not owned"));
        return owned;
    }

    /** Play's public key for this app, base64 X.509, as the Play Console shows it. */
    public static synchronized String publicKey() {
        return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
    }

    /**
     * True when Play issued this purchase data with this signature (the stand-in server's check,
     * as Google's servers answer a purchase lookup).
     */
    public static synchronized boolean verify(String data, String signature) {
        try {
            if (data == null || signature == null || !data.equals(ISSUED.get(new Purchase(data, signature).getPurchaseToken()))) {
                return false;
            }
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(keys().getPublic());
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static KeyPair keys() {
        if (sKeys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                sKeys = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sKeys;
    }
}
