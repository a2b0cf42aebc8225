package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.User;

import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class CreationBatchCrypto {

    private CreationBatchCrypto() {
    }

    /**
     * The batch key: a SHA-1 hex digest of the creator's id and the creation time, so it is the
     * same on every device the batch is handed to.
     */
    public static String hashKey(final User creator, final Date createdAt) {
        return new String(Hex.encodeHex(DigestUtils.sha1(creator.userId + "." + createdAt.getTime())));
    }
}
