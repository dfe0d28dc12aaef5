/*
 * Accepts an archive only if it has the installed package name, exactly the advertised version
 * code, a strictly higher code than the installed one, and the same signer set. The set must not
 * be empty, so two empty sets never count as a match.
 */
package biz.alvavan.universalplayer.updates

object ApkIdentityPolicy {
    /** Pure identity/version gate applied after archive parsing. */
    fun accepts(
        installedPackage: String,
        installedCode: Long,
        expectedCode: Int,
        archivePackage: String,
        archiveCode: Long,
        installedSigners: Set<String>,
        archiveSigners: Set<String>,
    ): Boolean = archivePackage == installedPackage &&
        archiveCode == expectedCode.toLong() &&
        archiveCode > installedCode &&
        installedSigners.isNotEmpty() &&
        installedSigners == archiveSigners
}
