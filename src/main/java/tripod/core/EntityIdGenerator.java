/*
 * Produces string identifiers for entities, either random or derived from content. Static methods
 * draw on UUID.randomUUID or an MD5 hash. Instance methods are reached through a lazily built
 * singleton and share one SHA1 digest and one seeded SHA1PRNG source, each created on first use.
 * Random and hashed bytes are turned into text by the Base26T or Base52 encoders.
 */
package tripod.core;

import gov.nih.ncgc.util.Base26T;
import gov.nih.ncgc.util.Base52;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

public class EntityIdGenerator {
    protected static final int ENTITY_ID_LENGTH = 8;
    protected static final String ENTITY_SECURE_RANDOM = "SHA1PRNG";
    protected static final String ENTITY_DIGEST_ALGORITHM = "SHA1";
    
    private static EntityIdGenerator instance = null;

    private MessageDigest digest;
    private Random random;

    private EntityIdGenerator () {}

    /**
     * Synchronized so that concurrent first callers all receive the same instance.
     */
    public static synchronized EntityIdGenerator getInstance () {
        if (instance == null)
            instance = new EntityIdGenerator ();
        return instance;
    }

    /**
     * Folds the two 64-bit halves of a random UUID into one long with XOR before encoding it.
     */
    public static String getEntityId () {
        UUID uuid = UUID.randomUUID();
        long x = uuid.getMostSignificantBits();
        long y = uuid.getLeastSignificantBits();
        return Base26T.encode(x ^ y);
    }

    public static String randomId () {
        return getEntityId ();
    }
    
    /**
     * Fills ENTITY_ID_LENGTH (8) random bytes from the shared generator. Returns null when either
     * the generator or the digest could not be created, since getRandom and getDigest return null
     * on an unknown algorithm.
     */
    public synchronized String getEntityId3 () {
        if (random == null) {
            random = getRandom ();
        }
        if (digest == null) {
            digest = getDigest ();
        }
        
        if (random != null && digest != null) {
            byte[] bytes = new byte[ENTITY_ID_LENGTH];
            random.nextBytes(bytes);
            
            return Base26T.encode64(bytes);
        }
        return null;
    }

    /*
     * digest-based id; the id becomes much longer than the other variants.
     */
    public synchronized String getEntityId2 () {
        if (digest == null)
            digest = getDigest ();
        
        UUID uid = UUID.randomUUID();
        long high = uid.getMostSignificantBits();
        long low = uid.getLeastSignificantBits();
        // Reset is needed because the digest is shared across calls. The high half is fed first,
        // then enc is overwritten in place with the low half and passed to digest(enc), so the
        // hash covers all 16 UUID bytes.
        digest.reset();
        byte[] enc = encode (high, null);
        digest.update(enc);
        encode (low, enc); 
        
        enc= digest.digest(enc);
        
        return Base52.encode119(enc);
    }

    /**
     * Returns null after printing the stack trace if encoding or hashing throws, e.g. on null
     * content. The same content always gives the same id.
     */
    public static String getEntityId (String content) {
        try {
            return getEntityId (content.getBytes("utf8"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public static String getEntityId (byte[] content) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(content);
            return Base26T.encode64(hash);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Seeds a new SecureRandom with the SHA1 hash of the content and draws 8 bytes from it for the
     * id.
     */
    public synchronized String getEntityId2 (byte[] content) {
        if (digest == null)
            digest = getDigest ();
        
        digest.reset();
        SecureRandom rand = new SecureRandom (digest.digest(content));
        byte[] bytes = new byte[ENTITY_ID_LENGTH];
        rand.nextBytes(bytes);
        return Base26T.encode64(bytes);
    }
    
    /**
     * Writes x big-endian into enc, allocating 8 bytes when enc is null; e.g. 0x0102030405060708
     * gives bytes 1 through 8 in order. A non-null enc must hold at least 8 bytes.
     */
    static byte[] encode (long x, byte[] enc) {
        if (enc == null) {
            enc = new byte[8];
        }
        enc[0] = (byte)((x & 0xff00000000000000l) >> 56 & 0x00ff);
        enc[1] = (byte)((x & 0x00ff000000000000l) >> 48 & 0x00ff);
        enc[2] = (byte)((x & 0x0000ff0000000000l) >> 40 & 0x00ff);
        enc[3] = (byte)((x & 0x000000ff00000000l) >> 32 & 0x00ff);
        enc[4] = (byte)((x & 0x00000000ff000000l) >> 24 & 0x00ff);
        enc[5] = (byte)((x & 0x0000000000ff0000l) >> 16 & 0x00ff);
        enc[6] = (byte)((x & 0x000000000000ff00l) >> 8 & 0x00ff);
        enc[7] = (byte)(x & 0x00000000000000ffl);

        return enc;
    }
    
    protected MessageDigest getDigest () {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(ENTITY_DIGEST_ALGORITHM);
        }
        catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return md;
    }
    
    protected Random getRandom () {
        Random rand = null;
        try {
            UUID uid = UUID.randomUUID();
            // The seed is the XOR of the UUID halves, as in getEntityId.
            long seed = uid.getMostSignificantBits() 
                ^ uid.getLeastSignificantBits() ;
            rand = SecureRandom.getInstance(ENTITY_SECURE_RANDOM);
            rand.setSeed(seed);
        }
        catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return rand;
    }

    /**
     * Prints 1000 lines, each pairing a static UUID-based id with a digest-based one.
     */
    public static void main (String[] argv) throws Exception {
        EntityIdGenerator id = getInstance ();
        for (int i = 0; i < 1000; ++i) {
            System.out.println(EntityIdGenerator.getEntityId() + " " 
                               + id.getEntityId2());
        }
    }
}
