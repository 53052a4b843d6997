/*
 * Builds a screen where a seller fills in a product form, picks up to five images, chooses a
 * category and submits, with the form fields held in AddSellerProductViewModel and the image state
 * held locally. Each field's StateFlow is collected as Compose state, and edits go back through
 * the view model's setters. On submit, the form is validated first. The chosen images are then
 * read into multipart parts on the IO dispatcher, and only a complete set is handed to addProduct.
 * When success turns true, an effect calls onSaved and then clearSuccess.
 */
package com.mimevo.app.ui.seller

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Log tag used only by uriToMultipart, for both the success line and the failure lines.
 */
private const val IMAGE_UPLOAD_TAG = "NuvomartImageUpload"

/**
 * Private palette shared by AddSellerProductScreen and SellerSectionCard, so every section card
 * uses the same surface and text colors.
 */
private val SellerBackground = Color(0xFF07110B)
private val SellerSurface = Color(0xFF0D1B13)
private val SellerSurface2 = Color(0xFF12251A)
private val SellerGreen = Color(0xFF16A34A)
private val SellerDarkGreen = Color(0xFF0B6B3A)
private val SellerWhite = Color.White
private val SellerGray = Color(0xFF9CA3AF)
private val SellerError = Color(0xFFF87171)

@Composable
fun AddSellerProductScreen(
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: AddSellerProductViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Every view model flow is collected separately, so a change to any single field recomposes
    // this screen with the new value.
    val name by viewModel.name.collectAsState()
    val description by viewModel.description.collectAsState()
    val price by viewModel.price.collectAsState()
    val quantity by viewModel.quantity.collectAsState()
    val unit by viewModel.unit.collectAsState()
    val minimumOrderQuantity by viewModel.minimumOrderQuantity.collectAsState()
    val categoryId by viewModel.categoryId.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val categoriesLoading by viewModel.categoriesLoading.collectAsState()
    val categoryError by viewModel.categoryError.collectAsState()
    val saving by viewModel.saving.collectAsState()
    val success by viewModel.success.collectAsState()
    val message by viewModel.message.collectAsState()

    // These four values live only in the composition through remember. Unlike the view model
    // fields, they reset when this composable leaves and re-enters the composition.
    var categoryMenuExpanded by remember { mutableStateOf(false) }
    var selectedImages by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var imagePreparationError by remember { mutableStateOf<String?>(null) }
    var preparingImages by remember { mutableStateOf(false) }

    // categoryId is stored as a String, so each category's id is converted with toString before
    // comparing. If no category matches, selectedCategory is null and the button falls back to a
    // placeholder label.
    val selectedCategory = categories.firstOrNull { it.id.toString() == categoryId }

    // GetMultipleContents returns the full list the user picked. A new pick replaces the earlier
    // selection rather than adding to it, and a cancelled pick yields an empty list, which clears
    // the selection.
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        selectedImages = uris.take(5)
        // The old message is cleared before the size check, so a valid new pick removes a stale
        // warning.
        imagePreparationError = null
        // The check uses the original uris list, not the trimmed one. For example, picking 7
        // images keeps 5 and shows "You selected 7 images. Only the first 5 will be uploaded."
        if (uris.size > 5) {
            imagePreparationError = "You selected ${uris.size} images. Only the first 5 will be uploaded."
        }
    }

    // The effect is keyed on success, so it restarts each time the flag changes. It only acts when
    // the flag becomes true, calling onSaved before clearSuccess.
    LaunchedEffect(success) {
        if (success) {
            onSaved()
            viewModel.clearSuccess()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SellerBackground)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 20.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Back is disabled while saving, so the user cannot leave the screen in the middle
                // of the view model's save.
                TextButton(
                    onClick = onBack,
                    enabled = !saving
                ) {
                    Text("← Back")
                }

                Spacer(Modifier.height(4.dp))

                Text(
                    text = "Add Product",
                    color = SellerWhite,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )

                Spacer(Modifier.height(4.dp))

                Text(
                    text = "List a new product in your Nuvomart store.",
                    color = SellerGray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(Modifier.height(22.dp))

            SellerSectionCard(
                title = "Product Images",
                subtitle = "Add up to 5 clear photos of your product."
            ) {
                OutlinedButton(
                    onClick = { imagePicker.launch("image/*") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.PhotoLibrary,
                        contentDescription = null
                    )
                    Spacer(Modifier.width(8.dp))
                    // The label pluralises on count, for example "1 Image Selected" versus "3
                    // Images Selected".
                    Text(
                        if (selectedImages.isEmpty()) {
                            "Select Product Images"
                        } else {
                            "${selectedImages.size} Image${if (selectedImages.size == 1) "" else "s"} Selected"
                        }
                    )
                }

                Spacer(Modifier.height(10.dp))

                if (selectedImages.isNotEmpty()) {
                    Text(
                        text = "${selectedImages.size} image(s) selected",
                        color = SellerWhite,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    Spacer(Modifier.height(6.dp))

                    // getFileName runs a content resolver query for each listed URI on every
                    // recomposition of this section.
                    selectedImages.forEachIndexed { index, uri ->
                        Text(
                            text = "${index + 1}. ${getFileName(context, uri)}",
                            color = SellerGray,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    Text(
                        text = "No product images selected yet.",
                        color = SellerGray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // This one text slot shows both the over-limit warning from the picker and the
                // preparation errors set during submit.
                imagePreparationError?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = it,
                        color = SellerError,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            SellerSectionCard(
                title = "Product Information",
                subtitle = "Tell buyers what you are selling."
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = viewModel::setName,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text("Product Name") },
                    placeholder = { Text("e.g Organic Brown Rice") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                Spacer(Modifier.height(14.dp))

                // Input past 2000 characters is dropped whole rather than truncated. Pasting text
                // that would make the field 2500 characters leaves the previous value unchanged.
                OutlinedTextField(
                    value = description,
                    onValueChange = {
                        if (it.length <= 2000) viewModel.setDescription(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text("Description") },
                    placeholder = { Text("Tell buyers about your product") },
                    minLines = 5,
                    maxLines = 8,
                    shape = RoundedCornerShape(12.dp)
                )

                Spacer(Modifier.height(5.dp))

                // The counter reads the view model's description, which the onValueChange guard
                // keeps at 2000 characters or fewer.
                Text(
                    text = "${description.length}/2000",
                    modifier = Modifier.fillMaxWidth(),
                    color = SellerGray,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Spacer(Modifier.height(16.dp))

            SellerSectionCard(
                title = "Pricing & Inventory",
                subtitle = "Set your selling price and available stock."
            ) {
                // Price is kept as raw text. KeyboardType.Decimal only chooses the on-screen
                // keyboard and does not filter what reaches setPrice.
                OutlinedTextField(
                    value = price,
                    onValueChange = viewModel::setPrice,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text("Price (₦)") },
                    placeholder = { Text("0.00") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                Spacer(Modifier.height(14.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Quantity and unit share the row equally through weight(1f) each, with 12.dp
                    // between them.
                    OutlinedTextField(
                        value = quantity,
                        onValueChange = viewModel::setQuantity,
                        modifier = Modifier.weight(1f),
                        enabled = !saving,
                        label = { Text("Quantity") },
                        placeholder = { Text("0") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )

                    // Like the description field, the unit field ignores any edit that would
                    // exceed 50 characters.
                    OutlinedTextField(
                        value = unit,
                        onValueChange = {
                            if (it.length <= 50) viewModel.setUnit(it)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !saving,
                        label = { Text("Unit") },
                        placeholder = { Text("kg, pack") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                }

                Spacer(Modifier.height(14.dp))

                // The minimum order quantity is passed to the view model as text, just like
                // quantity.
                OutlinedTextField(
                    value = minimumOrderQuantity,
                    onValueChange = viewModel::setMinimumOrderQuantity,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text("Minimum Order Quantity") },
                    placeholder = { Text("1") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            }

            Spacer(Modifier.height(16.dp))

            SellerSectionCard(
                title = "Category",
                subtitle = "Choose the category that best matches your product."
            ) {
                // The Box is the anchor that DropdownMenu positions itself against, so the menu
                // opens under the category button.
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The click guard repeats the enabled condition, so the menu only toggles when
                    // categories exist and nothing is loading or saving.
                    OutlinedButton(
                        onClick = {
                            if (!saving && !categoriesLoading && categories.isNotEmpty()) {
                                categoryMenuExpanded = !categoryMenuExpanded
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !saving && !categoriesLoading && categories.isNotEmpty(),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // The selected category's name wins. Otherwise the label reflects the
                        // state in priority order: loading, then empty list, then the prompt to
                        // choose.
                        Text(
                            selectedCategory?.name
                                ?: if (categoriesLoading) {
                                    "Loading Categories..."
                                } else if (categories.isEmpty()) {
                                    "No Active Categories Available"
                                } else {
                                    "Select Category"
                                }
                        )
                    }

                    DropdownMenu(
                        expanded = categoryMenuExpanded,
                        onDismissRequest = { categoryMenuExpanded = false },
                        modifier = Modifier.background(SellerSurface)
                    ) {
                        // Choosing an item stores its id as a String, which matches the toString
                        // comparison used for selectedCategory, and then closes the menu.
                        categories.forEach { category ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = category.name,
                                        color = SellerWhite,
                                        fontWeight = FontWeight.Medium
                                    )
                                },
                                onClick = {
                                    viewModel.setCategoryId(category.id.toString())
                                    categoryMenuExpanded = false
                                }
                            )
                        }
                    }
                }

                if (categoriesLoading) {
                    Spacer(Modifier.height(10.dp))

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.height(22.dp),
                            color = SellerGreen,
                            strokeWidth = 2.5.dp
                        )

                        Spacer(Modifier.width(10.dp))

                        Text(
                            text = "Loading active categories...",
                            color = SellerGray,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // The error and Retry button are hidden while loading, so a retry in progress
                // replaces them with the spinner row above.
                if (!categoriesLoading && categoryError != null) {
                    Spacer(Modifier.height(8.dp))

                    // categoryError is a delegated property, so Kotlin cannot smart-cast it after
                    // the null check. The Elvis fallback is needed to get a non-null String.
                    Text(
                        text = categoryError ?: "",
                        color = SellerError,
                        style = MaterialTheme.typography.bodySmall
                    )

                    TextButton(
                        onClick = { viewModel.loadCategories() },
                        enabled = !saving && !categoriesLoading
                    ) {
                        Text("Retry")
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            if (message != null) {
                // The card color follows success: the dark green shade when it is true, and the
                // other fixed color otherwise. The same card therefore shows both result and error
                // messages from the view model.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (success) SellerDarkGreen else Color(0xFF351717)
                    )
                ) {
                    Text(
                        text = message ?: "",
                        modifier = Modifier.padding(14.dp),
                        color = SellerWhite,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Spacer(Modifier.height(16.dp))
            }

            // The submit flow runs in the composition's coroutine scope, so leaving the screen
            // cancels any image preparation still in progress.
            Button(
                onClick = {
                    scope.launch {
                        // A previous image error is cleared first so that only the outcome of this
                        // attempt is shown.
                        imagePreparationError = null

                        // Form validation runs before the image checks. If the view model rejects
                        // the form, the coroutine ends and no files are read.
                        if (!viewModel.validateForm()) return@launch

                        if (selectedImages.isEmpty()) {
                            imagePreparationError = "At least one product image is required."
                            return@launch
                        }

                        // preparingImages disables the submit button while files are read, which
                        // blocks a second tap from starting a parallel preparation.
                        preparingImages = true
                        // Reading whole files and querying the content resolver happens on
                        // Dispatchers.IO so the main thread is not blocked. The take(5) keeps the
                        // five-image cap at this point as well.
                        val imageParts = withContext(Dispatchers.IO) {
                            selectedImages
                                .take(5)
                                .mapNotNull { uri -> uriToMultipart(context, uri) }
                        }
                        preparingImages = false

                        // mapNotNull drops every URI that failed to convert, so a shorter list
                        // means at least one failure. For example, 3 selected and 2 prepared gives
                        // 2 < 3, and the whole submission stops instead of uploading a partial
                        // set.
                        if (imageParts.size < selectedImages.size) {
                            imagePreparationError = "Could not prepare the selected images. Please choose them again."
                            return@launch
                        }

                        // Only a complete, non-empty list of parts reaches addProduct. From here
                        // the view model's saving flag takes over disabling the inputs.
                        viewModel.addProduct(imageParts)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !saving && !preparingImages,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = SellerGreen,
                    disabledContainerColor = SellerDarkGreen
                )
            ) {
                // The button content switches on saving only. While images are being prepared, the
                // button is disabled but still reads "Add Product".
                if (saving) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(22.dp),
                        color = SellerWhite,
                        strokeWidth = 2.5.dp
                    )

                    Spacer(Modifier.width(10.dp))

                    Text("Saving product...")
                } else {
                    Text(
                        text = "Add Product",
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            Text(
                text = "Your product will be submitted through Nuvomart for processing.",
                modifier = Modifier.fillMaxWidth(),
                color = SellerGray,
                style = MaterialTheme.typography.labelSmall
            )

            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Wraps a section's content in a card with a bold title, a gray subtitle and a divider, using the
 * shared palette and fixed 16.dp padding. The content lambda is drawn last, inside the same
 * Column.
 */
@Composable
private fun SellerSectionCard(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SellerSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = title,
                color = SellerWhite,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(Modifier.height(4.dp))

            Text(
                text = subtitle,
                color = SellerGray,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(Modifier.height(14.dp))

            HorizontalDivider(color = SellerSurface2)

            Spacer(Modifier.height(14.dp))

            content()
        }
    }
}

/**
 * Looks up the provider's DISPLAY_NAME for the URI. It returns "Selected image" when the cursor is
 * null or empty, when the column is absent, or when the stored value is null.
 */
private fun getFileName(context: Context, uri: Uri): String {
    var result: String? = null

    val cursor = context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null
    )

    // use closes the cursor even if reading from it throws.
    cursor?.use {
        if (it.moveToFirst()) {
            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)

            // getColumnIndex returns -1 when the provider does not expose the column, so the index
            // is checked before getString.
            if (index >= 0) {
                result = it.getString(index)
            }
        }
    }

    return result ?: "Selected image"
}

// Reads the whole image into memory and wraps it as a "product_images[]" form part; null on any failure.
private fun uriToMultipart(
    context: Context,
    uri: Uri
): MultipartBody.Part? {
    // Any Exception from resolving, reading or building the part is logged and turned into null.
    // This lets the caller's mapNotNull count the failure. Errors such as OutOfMemoryError are not
    // Exceptions, so they are not caught here.
    return try {
        val resolver = context.contentResolver
        // A provider that yields no stream makes this return null without writing a log line.
        val inputStream = resolver.openInputStream(uri) ?: return null
        // The whole file is read into a byte array and use closes the stream, so memory use grows
        // with image size.
        val bytes = inputStream.use { it.readBytes() }

        // A zero-byte file is treated as a failure, which makes the caller reject the whole
        // submission.
        if (bytes.isEmpty()) {
            Log.e(IMAGE_UPLOAD_TAG, "Selected image is empty: $uri")
            return null
        }

        // The type comes from the content provider. When it is unknown, the part is labelled
        // image/jpeg.
        val mimeType = resolver.getType(uri) ?: "image/jpeg"
        val rawFileName = getFileName(context, uri)

        // substringAfterLast returns the whole string when there is no '/', so "IMG_01.jpg" stays
        // as it is. A blank name becomes "product_image.jpg". When getFileName falls back, the
        // part is named "Selected image".
        val fileName = rawFileName
            .substringAfterLast('/')
            .ifBlank { "product_image.jpg" }

        // toMediaTypeOrNull gives null for a string OkHttp cannot parse, and in that case the body
        // carries no content type.
        val requestBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())

        Log.d(IMAGE_UPLOAD_TAG, "Prepared $fileName (${bytes.size} bytes)")

        // Every image uses the same form field name, so all selected files are sent under one key,
        // each with its own filename.
        MultipartBody.Part.createFormData(
            name = "product_images[]",
            filename = fileName,
            body = requestBody
        )
    } catch (error: Exception) {
        Log.e(IMAGE_UPLOAD_TAG, "Failed to prepare image: ${error.message}", error)
        null
    }
}
