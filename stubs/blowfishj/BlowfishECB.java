/*
 * Stand-in for blowfishj's BlowfishECB in this project: that library is not served by any package
 * registry the project can reach. It hands the cipher itself to the JDK's Blowfish
 * ("Blowfish/ECB/NoPadding"): each 8-byte block on its own, nothing added or taken away.
 * The JDK takes keys of 4 to 56 bytes: a longer key is cut to its first 56 bytes.
 */
package blowfishj;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishECB
{
    private static final int MAX_KEY_LENGTH = 56;

    private final SecretKeySpec key;

    /**
     * The key is the len bytes of key starting at ofs.
     */
    public BlowfishECB(byte[] key, int ofs, int len)
    {
        this.key = new SecretKeySpec(Arrays.copyOfRange(key, ofs, ofs + Math.min(len, MAX_KEY_LENGTH)), "Blowfish");
    }

    /**
     * Encrypts len bytes of inBuf from inPos into outBuf at outPos; the two may be the same array.
     * Only whole 8-byte blocks are taken: a shorter tail is left out.
     */
    public void encrypt(byte[] inBuf, int inPos, byte[] outBuf, int outPos, int len)
    {
        run(Cipher.ENCRYPT_MODE, inBuf, inPos, outBuf, outPos, len);
    }

    /**
     * Decrypts as encrypt encrypts.
     */
    public void decrypt(byte[] inBuf, int inPos, byte[] outBuf, int outPos, int len)
    {
        run(Cipher.DECRYPT_MODE, inBuf, inPos, outBuf, outPos, len);
    }

    private void run(int mode, byte[] inBuf, int inPos, byte[] outBuf, int outPos, int len)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(mode, key);
            cipher.doFinal(inBuf, inPos, len - len % 8, outBuf, outPos);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
