/*
 * Holds the edit form for one seller product as StateFlows, fills it from a loaded SellerProduct,
 * checks it and sends it as a multipart update. loadProduct fills every field and turns the stored
 * image into a displayable URL, and the setters let the UI edit the fields. updateProduct checks
 * all input on the caller's thread, then in viewModelScope reads any picked image on the IO
 * dispatcher, posts text parts plus the optional image, and reports through saving, success and
 * error. saving blocks a second submit until the first finishes.
 */
package com.mimevo.app.ui.seller

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mimevo.app.network.RetrofitClient
import com.mimevo.app.network.SellerProduct
import com.mimevo.app.network.UpdateProductResponse
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class EditSellerProductViewModel : ViewModel() {
    /**
     * Carries the bytes and content type read from the picked Uri together with the filename sent
     * in the multipart part.
     */
    private data class PreparedImage(val filename: String, val mimeType: String, val bytes: ByteArray)

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _description = MutableStateFlow("")
    val description: StateFlow<String> = _description.asStateFlow()

    private val _price = MutableStateFlow("")
    val price: StateFlow<String> = _price.asStateFlow()

    private val _quantity = MutableStateFlow("")
    val quantity: StateFlow<String> = _quantity.asStateFlow()

    private val _unit = MutableStateFlow("")
    val unit: StateFlow<String> = _unit.asStateFlow()

    /**
     * Starts at "1", the lowest value updateProduct accepts and the fallback loadProduct uses.
     */
    private val _minimumOrderQuantity = MutableStateFlow("1")
    val minimumOrderQuantity: StateFlow<String> = _minimumOrderQuantity.asStateFlow()

    private val _categoryId = MutableStateFlow("")
    val categoryId: StateFlow<String> = _categoryId.asStateFlow()

    /**
     * The server image already stored for the product, kept apart from selectedImageUri, the local
     * pick that is uploaded on save.
     */
    private val _existingImageUrl = MutableStateFlow<String?>(null)
    val existingImageUrl: StateFlow<String?> = _existingImageUrl.asStateFlow()

    private val _selectedImageUri = MutableStateFlow<Uri?>(null)
    val selectedImageUri: StateFlow<Uri?> = _selectedImageUri.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _success = MutableStateFlow(false)
    val success: StateFlow<Boolean> = _success.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Turns a stored image path or URL into an absolute https URL, or null if unusable.
    private fun resolveExistingImageUrl(value: String?): String? {
        // Null, empty or whitespace-only input yields null.
        val image = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (image.startsWith("//")) return "https:$image"
        // Absolute http and https URLs pass through unchanged, so http is not upgraded.
        if (image.startsWith("https://", ignoreCase = true) || image.startsWith("http://", ignoreCase = true)) {
            return image
        }
        // Any other scheme prefix, such as "ftp:" or "content:", is rejected rather than treated
        // as a relative path.
        if (Regex("^[a-z][a-z0-9+.-]*:", RegexOption.IGNORE_CASE).containsMatchIn(image)) {
            Log.w(TAG, "Rejected unsupported image URI scheme.")
            return null
        }
        // Each prefix is stripped at most once and in this order, so "/www/public_html/x.jpg"
        // becomes "www/public_html/x.jpg" and then "public_html/x.jpg".
        val relativePath = image.replace("\\", "/")
            .removePrefix("./")
            .removePrefix("/")
            .removePrefix("public_html/")
            .removePrefix("www/")
        if (relativePath.isBlank()) return null
        // Each segment is encoded on its own so slashes survive, and URLEncoder's form-style "+"
        // for spaces becomes "%20": "uploads/a b.jpg" gives "uploads/a%20b.jpg".
        val encoded = relativePath.split("/").joinToString("/") { segment ->
            URLEncoder.encode(segment, StandardCharsets.UTF_8.toString()).replace("+", "%20")
        }
        return "$BASE_URL$encoded".also { Log.d(TAG, "Resolved product image URL: $it") }
    }

    /**
     * Overwrites every field and clears any pending picked image, success and error. Null numbers
     * become empty strings, except minimum order quantity, which falls back to "1".
     */
    fun loadProduct(product: SellerProduct) {
        _name.value = product.name.orEmpty()
        _description.value = product.description.orEmpty()
        _price.value = product.price?.toString().orEmpty()
        _quantity.value = product.quantity?.toString().orEmpty()
        _unit.value = product.unit.orEmpty()
        _minimumOrderQuantity.value = product.minimum_order_quantity?.toString() ?: "1"
        _categoryId.value = product.category_id?.toString().orEmpty()
        // A non-blank public_image_url wins over the raw image path, and either one goes through
        // the resolver.
        val existingImage = product.public_image_url?.takeIf { it.isNotBlank() } ?: product.image
        _existingImageUrl.value = resolveExistingImageUrl(existingImage)
        _selectedImageUri.value = null
        _success.value = false
        _error.value = null
        Log.d(
            TAG,
            """
            Product loaded:
            ID: ${product.id}
            Name: ${product.name}
            Image path: ${product.image}
            Public image URL: ${product.public_image_url}
            Resolved URL: ${_existingImageUrl.value}
            """.trimIndent(),
        )
    }

    /**
     * The setters store raw text without checking it; all checks happen in updateProduct.
     */
    fun setName(value: String) { _name.value = value }
    fun setDescription(value: String) { _description.value = value }
    fun setPrice(value: String) { _price.value = value }
    fun setQuantity(value: String) { _quantity.value = value }
    fun setUnit(value: String) { _unit.value = value }
    fun setMinimumOrderQuantity(value: String) { _minimumOrderQuantity.value = value }
    fun setCategoryId(value: String) { _categoryId.value = value }

    /**
     * Picking an image clears the previous outcome so an old message does not show beside the new
     * choice.
     */
    fun setSelectedImage(uri: Uri?) {
        _selectedImageUri.value = uri
        _error.value = null
        _success.value = false
    }

    private fun textPart(value: String): RequestBody = value.toRequestBody("text/plain".toMediaType())

    // Reads the picked image off the main thread so it can be sent as a multipart part.
    private suspend fun prepareImage(context: Context, uri: Uri): PreparedImage = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // Falls back to image/jpeg when the resolver reports no type.
        val mimeType = resolver.getType(uri) ?: "image/jpeg"
        // The whole file is read into memory before the size check. A null stream becomes an
        // IOException, which updateProduct catches and shows.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Unable to read the selected image.")
        // The limit is 10,485,760 bytes, and a file of exactly that size passes.
        if (bytes.size > MAX_IMAGE_SIZE) {
            throw IOException("Image must not exceed 10 MB.")
        }
        // The filename follows the type, so "image/png" gives "product_image.png", and an unknown
        // type gives ".jpg".
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "jpg"
        PreparedImage("product_image.$extension", mimeType, bytes)
    }

    fun updateProduct(productId: Int, context: Context) {
        // Returns silently while a save runs, because _saving stays true until the coroutine's
        // finally block.
        if (_saving.value) return

        _error.value = null
        _success.value = false

        // Checks run in order, and the first failure sets a single message and returns before
        // anything is launched.
        if (productId < 1) {
            _error.value = "Invalid product ID."
            return
        }

        val cleanName = _name.value.trim()
        if (cleanName.isEmpty()) {
            _error.value = "Product name is required."
            return
        }
        if (cleanName.length > 200) {
            _error.value = "Product name must not exceed 200 characters."
            return
        }

        val priceValue = _price.value.trim().toDoubleOrNull()
        if (priceValue == null || priceValue.isInfinite() || priceValue.isNaN() || priceValue < 0) {
            _error.value = "Enter a valid product price."
            return
        }

        val quantityValue = _quantity.value.trim().toIntOrNull()
        // A stock quantity of zero is valid, while the minimum order quantity below must be at
        // least 1.
        if (quantityValue == null || quantityValue < 0) {
            _error.value = "Enter a valid stock quantity."
            return
        }

        val minimumValue = _minimumOrderQuantity.value.trim().toIntOrNull()
        if (minimumValue == null || minimumValue < 1) {
            _error.value = "Minimum order quantity must be at least 1."
            return
        }

        val cleanUnit = _unit.value.trim()
        if (cleanUnit.length > 50) {
            _error.value = "Unit must not exceed 50 characters."
            return
        }

        val cleanCategoryId = _categoryId.value.trim()
        // Category is optional: a blank value is sent as an empty part. Otherwise it must parse to
        // 1 or more, but the trimmed text, such as "007", is what gets sent.
        if (cleanCategoryId.isNotEmpty()) {
            val parsedCategory = cleanCategoryId.toIntOrNull()
            if (parsedCategory == null || parsedCategory < 1) {
                _error.value = "Enter a valid category."
                return
            }
        }

        // The values are captured before the launch, so edits made during the save do not change
        // the request.
        val cleanDescription = _description.value.trim()
        val imageUri = _selectedImageUri.value
        // The application context is kept so the coroutine does not hold a reference to the
        // screen's context.
        val appContext = context.applicationContext

        viewModelScope.launch {
            _saving.value = true
            _error.value = null
            _success.value = false

            try {
                // Errors from reading the image, including the size limit, go to the catch below.
                val preparedImage = imageUri?.let { uri -> prepareImage(appContext, uri) }

                val imagePart = preparedImage?.let { image ->
                    MultipartBody.Part.createFormData(
                        name = "product_image",
                        filename = image.filename,
                        body = image.bytes.toRequestBody(image.mimeType.toMediaType()),
                    )
                }

                val response: UpdateProductResponse = withContext(Dispatchers.IO) {
                    RetrofitClient.sellerProductApi.updateProductWithImage(
                        productId = textPart(productId.toString()),
                        categoryId = textPart(cleanCategoryId),
                        name = textPart(cleanName),
                        description = textPart(cleanDescription),
                        price = textPart(priceValue.toString()),
                        currency = textPart("NGN"),
                        quantity = textPart(quantityValue.toString()),
                        unit = textPart(cleanUnit),
                        minimumOrderQuantity = textPart(minimumValue.toString()),
                        productImage = imagePart,
                    )
                }
                if (response.success) {
                    _success.value = true
                    // Only the picked image is cleared on success; existingImageUrl keeps the
                    // value from loadProduct.
                    _selectedImageUri.value = null
                    Log.d(TAG, "Product $productId updated successfully.")
                } else {
                    // A failure reported by the server shows its message, or a generic one when
                    // the message is null.
                    _error.value = response.message ?: "Unable to update product."
                }
            } catch (e: Exception) {
                Log.e(TAG, "Product update failed for ID $productId", e)
                // IOException messages, such as the size limit from prepareImage, are shown to the
                // user as written.
                _error.value = when (e) {
                    is IOException -> e.message ?: "Unable to read the image or connect to Marketly."
                    else -> e.message ?: "Unable to update product. Please try again."
                }
            } finally {
                // Runs on success and on failure, so another submit is always possible afterwards.
                _saving.value = false
            }
        }
    }

    /**
     * Let the UI mark a shown message or success as handled so it is not acted on again.
     */
    fun clearError() { _error.value = null }
    fun clearSuccess() { _success.value = false }

    companion object {
        private const val TAG = "MarketlyEditImage"
        private const val BASE_URL = "https://www.marketly.example/"
        private const val MAX_IMAGE_SIZE = 10 * 1024 * 1024L
    }
}
