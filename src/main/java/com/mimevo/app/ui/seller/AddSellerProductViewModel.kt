/*
 * Holds the state of a seller's add-product form. Each field is a read-only StateFlow backed by a
 * private MutableStateFlow that only this class writes. Creating the view model starts a category
 * fetch, and the UI sends edits through the setters, each of which also clears the shown message.
 * addProduct validates the current strings, turns them into text/plain multipart bodies and posts
 * them with optional image parts. It reports progress through saving, the outcome through success
 * and any text through message. Validation checks the selected category against the loaded list,
 * so a submission can only pass after categories have loaded.
 */
package com.mimevo.app.ui.seller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mimevo.app.network.ProductCategory
import com.mimevo.app.network.RetrofitClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

class AddSellerProductViewModel : ViewModel() {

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
     * Starts at "1", the smallest value validateForm accepts for this field.
     */
    private val _minimumOrderQuantity = MutableStateFlow("1")
    val minimumOrderQuantity: StateFlow<String> = _minimumOrderQuantity.asStateFlow()

    private val _categoryId = MutableStateFlow("")
    val categoryId: StateFlow<String> = _categoryId.asStateFlow()

    private val _categories = MutableStateFlow<List<ProductCategory>>(emptyList())
    val categories: StateFlow<List<ProductCategory>> = _categories.asStateFlow()

    private val _categoriesLoading = MutableStateFlow(false)
    val categoriesLoading: StateFlow<Boolean> = _categoriesLoading.asStateFlow()

    private val _categoryError = MutableStateFlow<String?>(null)
    val categoryError: StateFlow<String?> = _categoryError.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _success = MutableStateFlow(false)
    val success: StateFlow<Boolean> = _success.asStateFlow()

    /**
     * Shared by validation errors, server replies and connection failures, so whichever wrote last
     * is what the UI sees.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        loadCategories()
    }

    fun loadCategories() {
        // Skips the call while a fetch is already marked as running.
        if (_categoriesLoading.value) return

        viewModelScope.launch {
            _categoriesLoading.value = true
            _categoryError.value = null

            try {
                val response = RetrofitClient.productApi.getCategories()

                // On a failed reply, categories from an earlier load stay in place and only the
                // error is set.
                if (!response.success) {
                    _categoryError.value = response.message
                        ?: "Unable to load product categories."
                    return@launch
                }

                // A null data object or category list becomes an empty list. The result is sorted
                // by name for display.
                val loadedCategories = response.data
                    ?.categories
                    .orEmpty()
                    .sortedBy { it.name }

                _categories.value = loadedCategories

                // Drops a selection that is no longer in the list, comparing the id's string form.
                // For example, a selection of "7" is cleared when the loaded ids are 3 and 5. A
                // blank selection is left alone.
                if (
                    _categoryId.value.isNotBlank() &&
                    loadedCategories.none { category ->
                        category.id.toString() == _categoryId.value
                    }
                ) {
                    _categoryId.value = ""
                }

                // An empty list is shown as an error even though the request worked, and
                // validateForm will then reject every category.
                if (loadedCategories.isEmpty()) {
                    _categoryError.value =
                        "No active categories are available right now."
                }
            } catch (exception: CancellationException) {
                // Let coroutine cancellation propagate.
                throw exception
            } catch (exception: HttpException) {
                // Retrofit throws this for non-2xx replies, so the status code is put into the
                // message.
                _categoryError.value =
                    "Unable to load categories (HTTP ${exception.code()})."
            } catch (_: Exception) {
                // Any other exception, such as an I/O failure, is reported as a connection
                // problem.
                _categoryError.value =
                    "Could not connect to Mimevo to load categories."
            } finally {
                // Runs on the early return@launch path too, so the loading flag never stays set
                // and later calls can fetch again.
                _categoriesLoading.value = false
            }
        }
    }

    /**
     * Each setter stores the raw text without parsing it, so parsing happens only at validation.
     * Clearing the message removes a stale error as soon as the user edits the field.
     */
    fun setName(value: String) {
        _name.value = value
        clearValidationMessage()
    }

    fun setDescription(value: String) {
        _description.value = value
        clearValidationMessage()
    }

    fun setPrice(value: String) {
        _price.value = value
        clearValidationMessage()
    }

    fun setQuantity(value: String) {
        _quantity.value = value
        clearValidationMessage()
    }

    fun setUnit(value: String) {
        _unit.value = value
        clearValidationMessage()
    }

    fun setMinimumOrderQuantity(value: String) {
        _minimumOrderQuantity.value = value
        clearValidationMessage()
    }

    fun setCategoryId(value: String) {
        _categoryId.value = value
        clearValidationMessage()
    }

    /**
     * Product images and optional product camera photos are uploaded together.
     * Empty image lists are sent as absent parts.
     */
    fun addProduct(
        productImages: List<MultipartBody.Part> = emptyList(),
        cameraImages: List<MultipartBody.Part> = emptyList()
    ) {
        // Ignores repeated submits while a save is in progress.
        if (_saving.value) return

        // Resets success first, so an earlier success is not seen again for this attempt.
        _success.value = false

        // These parse the same way validateForm does, so once it returns true they are all
        // non-null and toString below never produces "null".
        val productName = _name.value.trim()
        val productDescription = _description.value.trim()
        val priceValue = _price.value.trim().toDoubleOrNull()
        val quantityValue = _quantity.value.trim().toIntOrNull()
        val minimumOrderQuantityValue =
            _minimumOrderQuantity.value.trim().toIntOrNull()
        val categoryIdValue = _categoryId.value.trim().toIntOrNull()
        val unitValue = _unit.value.trim()

        // validateForm reads the flows again and shows its own message when it fails.
        if (!validateForm()) return

        val categoryIdBody =
            categoryIdValue.toString().requestBody()

        val productNameBody =
            productName.requestBody()

        val productDescriptionBody =
            productDescription.requestBody()

        // Double.toString is used, so an entry of "1500" is sent as "1500.0".
        val priceBody =
            priceValue.toString().requestBody()

        // The currency is fixed and never comes from user input.
        val currencyBody =
            "NGN".requestBody()

        val quantityBody =
            quantityValue.toString().requestBody()

        // The unit may be empty, because validation only limits its length.
        val unitBody =
            unitValue.requestBody()

        val minimumOrderQuantityBody =
            minimumOrderQuantityValue.toString().requestBody()

        // All request bodies are built on the calling thread before the coroutine starts.
        viewModelScope.launch {
            _saving.value = true
            _message.value = null

            try {
                val response =
                    RetrofitClient.sellerProductApi.addProduct(
                        categoryIdBody,
                        productNameBody,
                        productDescriptionBody,
                        priceBody,
                        currencyBody,
                        quantityBody,
                        unitBody,
                        minimumOrderQuantityBody,
                        productImages.takeIf {
                            it.isNotEmpty()
                        },
                        cameraImages.takeIf {
                            it.isNotEmpty()
                        }
                    )

                // Success depends only on the reply's success flag. A server-supplied message is
                // preferred over the default text.
                if (response.success) {
                    _success.value = true
                    _message.value =
                        response.message ?: "Product added successfully."
                } else {
                    _success.value = false
                    _message.value =
                        response.message ?: "Unable to add product."
                }
            } catch (exception: CancellationException) {
                // Let coroutine cancellation propagate.
                throw exception
            } catch (exception: HttpException) {
                _success.value = false

                // Reading the error body can throw, so the inner try turns that into null. The
                // message then falls back to the reason phrase, for example "HTTP 422:
                // Unprocessable Entity" when the body is blank.
                val errorBody =
                    try {
                        exception.response()
                            ?.errorBody()
                            ?.string()
                    } catch (_: Exception) {
                        null
                    }

                _message.value = if (!errorBody.isNullOrBlank()) {
                    "HTTP ${exception.code()}: $errorBody"
                } else {
                    "HTTP ${exception.code()}: ${exception.message()}"
                }
            } catch (exception: Exception) {
                // The exception's localized message is shown, and the fallback text is used only
                // when that message is null.
                _success.value = false
                _message.value =
                    exception.localizedMessage
                        ?: "Unable to connect to Mimevo. Please try again."
            } finally {
                // Clears saving on every path so the guard at the top of addProduct lets a later
                // submit through.
                _saving.value = false
            }
        }
    }

    /**
     * Checks the rules in order and shows only the first one that fails. When every rule passes it
     * returns true but does not clear an existing message.
     */
    fun validateForm(): Boolean {
        val productName = _name.value.trim()
        val productDescription = _description.value.trim()
        val priceValue = _price.value.trim().toDoubleOrNull()
        val quantityValue = _quantity.value.trim().toIntOrNull()
        val minimumOrderQuantityValue =
            _minimumOrderQuantity.value.trim().toIntOrNull()
        val categoryIdValue = _categoryId.value.trim().toIntOrNull()
        val unitValue = _unit.value.trim()

        val validationError = when {
            productName.isEmpty() ->
                "Product name is required."

            productName.length > 200 ->
                "Product name must not exceed 200 characters."

            productDescription.isEmpty() ->
                "Product description is required."

            productDescription.length > 2_000 ->
                "Description must not exceed 2,000 characters."

            priceValue == null || !priceValue.isFinite() || priceValue < 0 ->
                "Enter a valid product price."

            // A stock of zero is valid, but negative values and non-integers such as "2.5" are
            // not.
            quantityValue == null || quantityValue < 0 ->
                "Stock quantity must be a whole number of zero or more."

            minimumOrderQuantityValue == null ||
                minimumOrderQuantityValue < 1 ->
                "Minimum order quantity must be at least 1."

            categoryIdValue == null || categoryIdValue < 1 ->
                "Please select a product category."

            // The id must match a loaded category. For example, id 4 with loaded ids 1 and 2 fails
            // here, and every id fails while the list is empty.
            _categories.value.none { category ->
                category.id == categoryIdValue
            } -> "Please select an available category from the list."

            // The unit is optional, so only its length is checked.
            unitValue.length > 50 ->
                "Unit must not exceed 50 characters."

            else -> null
        }

        if (validationError != null) {
            showValidationError(validationError)
            return false
        }

        return true
    }

    /**
     * Every scalar form field is sent as a text/plain part.
     */
    private fun String.requestBody(): RequestBody =
        toRequestBody("text/plain".toMediaType())

    /**
     * Sets success to false together with the message, so the UI never shows an error alongside a
     * success state.
     */
    private fun showValidationError(message: String) {
        _success.value = false
        _message.value = message
    }

    private fun clearValidationMessage() {
        _message.value = null
    }

    /**
     * Lets the UI dismiss a message once it has been shown.
     */
    fun clearMessage() {
        _message.value = null
    }

    /**
     * Lets the UI reset the flag after handling a success, so the same success is not handled
     * again.
     */
    fun clearSuccess() {
        _success.value = false
    }
}
