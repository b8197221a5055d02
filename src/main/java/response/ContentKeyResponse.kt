/*
 * Holds raw content key bytes paired with a manifest data response.
 */
package response

data class ContentKeyResponse(val contentKeyData: ByteArray, val manifestData: ManifestDataResponse)
