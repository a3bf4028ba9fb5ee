package uk.ac.mitedor.timetables2.util

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Creates hash URLs to get images of users
 */
class ImageUrlProvider {
    companion object {
        /**
         * Generates a URL to get the image of a user
         * @param id The user's student or staff ID number.
         * @param staff Whether the person is a staff member
         * @param email Whether the ID given is an email as opposed to ID number
         * @return A URL referencing an image of the user
         */
        fun makeImageUrl(id: String, staff: Boolean = false, email: Boolean = false): String {
            // Every variant signs the same id. Staff URLs add type=staff, and email-based staff
            // URLs also add email=true.
            return when {
                !staff -> {
                    "https://services.example/rail/photo-ttapp.php?id=$id&hash=${genHash(id)}"
                }
                else -> {
                    if (!email) {
                        "https://services.example/rail/photo-ttapp.php?id=$id&hash=${genHash(id)}&type=staff"
                    } else {
                        "https://services.example/rail/photo-ttapp.php?id=$id&hash=${genHash(id)}&type=staff&email=true"
                    }
                }
            }
        }

        /**
         * Generates a hash given the ID number/email
         * @param userId The user's ID number/email
         * @return The SHA-256 hash to check the user's ID number/email
         */
        private fun genHash(userId: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").run {
                // The hash covers a fixed prefix followed by the id. Kotlin's toByteArray encodes
                // the string as UTF-8.
                digest(
                    (
                            "SALT_PLACEHOLDER" +
                                    userId
                            ).toByteArray()
                )
            }
            // The signum 1 keeps the value positive. toString(16) drops leading zeros, so padding
            // restores the full 64 hex digits of the 32-byte digest.
            return BigInteger(1, bytes).toString(16).padStart(64, '0')
        }
    }
}
