/*
 * Renders a full-screen Compose form for editing an existing seller product, with
 * EditSellerProductViewModel holding every field as a flow that the screen collects and writes
 * back through its setters. On entry, and whenever the product ID changes, the view model is
 * loaded from the passed SellerProduct. The seller then edits text fields, may pick a replacement
 * image through the system content picker, and presses Save, which calls updateProduct with the
 * product ID and context. The screen watches the view model's success flag to clear it and call
 * onSaved, and its saving flag to disable every input and both exits. Image preview state
 * (loading, failure, retry count) is local to the composable and keyed to the product ID, and a
 * locally picked image always wins over the stored URL.
 */
package com.mimevo.app.ui.seller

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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mimevo.app.network.SellerProduct

/**
 * Tag for every log line on this screen, including the null-ID save failure, not only image
 * events.
 */
private const val IMAGE_LOG_TAG = "MimevoEditImage"

/**
 * Green fills the primary buttons, the spinners and the focused field parts, while GreenDark is
 * used only as the disabled container of those buttons, so a button stays green while a save runs.
 */
private val Green = Color(0xFF16A34A)
private val GreenDark = Color(0xFF0F7A36)
/**
 * Dark is the screen and header background, and Surface is the text-field container in every
 * state.
 */
private val Dark = Color(0xFF07110B)
private val Surface = Color(0xFF101C14)
private val Gray = Color(0xFF9CA3AF)
private val Border = Color(0xFF20382A)
/**
 * Used only by the error box below the form.
 */
private val ErrorBackground = Color(0xFF321313)
private val ErrorText = Color(0xFFFFB4AB)

@Composable
fun EditSellerProductScreen(
    product: SellerProduct,
    onBack: () -> Unit,
    onSaved: () -> Unit
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so field values
    // outlive recomposition; the product argument only seeds it through loadProduct below.
    val viewModel: EditSellerProductViewModel = viewModel()

    val context = LocalContext.current

    // Each collectAsState subscription recomposes the screen when that flow emits; these locals
    // are read-only snapshots, and edits go back through the view model setters.
    val name by viewModel.name.collectAsState()
    val description by viewModel.description.collectAsState()
    val price by viewModel.price.collectAsState()
    val quantity by viewModel.quantity.collectAsState()
    val unit by viewModel.unit.collectAsState()
    val minimumOrderQuantity by viewModel.minimumOrderQuantity.collectAsState()
    val categoryId by viewModel.categoryId.collectAsState()
    val existingImageUrl by viewModel.existingImageUrl.collectAsState()
    val selectedImageUri by viewModel.selectedImageUri.collectAsState()
    val saving by viewModel.saving.collectAsState()
    val success by viewModel.success.collectAsState()
    val error by viewModel.error.collectAsState()

    // GetContent opens the system picker for the MIME type given to launch and returns null when
    // the seller backs out; that case is ignored, so an earlier replacement stays selected.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            viewModel.setSelectedImage(uri)
            Log.d(IMAGE_LOG_TAG, "Replacement image selected: $uri")
        }
    }

    // Keyed on the ID, so this runs once on entry and again only if a product with a different ID
    // is passed in; the same ID with changed fields does not reload the form.
    LaunchedEffect(product.id) {
        viewModel.loadProduct(product)
        Log.d(
            IMAGE_LOG_TAG,
            "Loading product ID=${product.id}, image=${product.image}, publicImage=${product.public_image_url}"
        )
    }

    // Keyed on the flag itself. Clearing it before onSaved matters: if it stayed true, a later
    // successful save would set true again, the key would not change and navigation would not
    // fire. With the clear, the effect reruns for false and does nothing.
    LaunchedEffect(success) {
        if (success) {
            viewModel.clearSuccess()
            onSaved()
        }
    }

    // A newly picked Uri takes precedence over the stored URL: with both set the Uri is shown, and
    // removing the pick falls back to the URL. Null means neither exists and the placeholder text
    // is drawn.
    val displayedImage: Any? = selectedImageUri ?: existingImageUrl
    // Bumping the retry count changes the image cache keys so the image is fetched again.
    var imageRetryCount by remember(product.id) { mutableIntStateOf(0) }
    // These flags drive the spinner and failure overlays and are set both here and by the
    // AsyncImage callbacks; keying them on the product ID resets them when another product is
    // opened.
    var imageLoading by remember(product.id) { mutableStateOf(false) }
    var imageFailed by remember(product.id) { mutableStateOf(false) }

    // Also runs on first composition, so the retry count is already 1 before any real retry. Each
    // change of either image source clears a stale failure, shows the spinner only if there is
    // something to load, and bumps the count so the cache keys change even when only the existing
    // URL differs, since that URL is not part of the key.
    LaunchedEffect(selectedImageUri, existingImageUrl) {
        imageLoading = displayedImage != null
        imageFailed = false
        imageRetryCount += 1
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Dark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header sits outside the scrolling column, so the title and Back button stay fixed
        // while the form scrolls.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Dark)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes the free width and pushes the Back button to the end of the row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = "Edit Product",
                    color = Color.White,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(5.dp))

                Text(
                    text = "Update your Mimevo product details",
                    color = Gray,
                    fontSize = 13.sp
                )
            }

            // Disabled while saving, so the screen can be left only when no update is in flight;
            // Cancel below follows the same rule.
            OutlinedButton(
                onClick = onBack,
                enabled = !saving,
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Back")
            }
        }

        HorizontalDivider(color = Border)

        // weight(1f) gives the scrolling column the height left under the header and divider, and
        // the form scrolls within that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                SectionHeading(
                    title = "Product Image",
                    subtitle = "Add a clear image so customers can recognise your product."
                )

                // Fixed-height card whose single centred Box lets the preview, spinner and failure
                // panel overlap instead of stacking.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(230.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (displayedImage == null) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    text = "No Product Image",
                                    color = Color.DarkGray,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "Choose an image below",
                                    color = Color.DarkGray,
                                    fontSize = 13.sp
                                )
                            }
                        } else {
                            // Memory and disk keys are identical, built from the product ID, the
                            // selected Uri and the retry count. For product 7 with no pick and a
                            // count of 1 the key is mimevo_edit_7_null_1, since a null Uri is
                            // written as null; Try Again makes it mimevo_edit_7_null_2, which
                            // misses both caches and forces a new fetch.
                            val request = ImageRequest.Builder(context)
                                .data(displayedImage)
                                .crossfade(true)
                                .memoryCacheKey("mimevo_edit_${product.id}_${selectedImageUri}_$imageRetryCount")
                                .diskCacheKey("mimevo_edit_${product.id}_${selectedImageUri}_$imageRetryCount")
                                .build()

                            // A changed request starts a new load. The callbacks keep the overlay
                            // flags in step: loading clears an earlier failure, success clears
                            // both flags, and error shows the failure panel and logs the throwable
                            // from the error result.
                            AsyncImage(
                                model = request,
                                contentDescription = if (selectedImageUri != null) {
                                    "Replacement product image"
                                } else {
                                    // Only the stored image uses the product name as its
                                    // description; a null name gives the generic label.
                                    product.name ?: "Product image"
                                },
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                                onLoading = {
                                    imageLoading = true
                                    imageFailed = false
                                },
                                onSuccess = {
                                    imageLoading = false
                                    imageFailed = false
                                    Log.d(IMAGE_LOG_TAG, "Product image displayed successfully")
                                },
                                onError = { failure ->
                                    imageLoading = false
                                    imageFailed = true
                                    Log.e(
                                        IMAGE_LOG_TAG,
                                        "Product image failed to load",
                                        failure.result.throwable
                                    )
                                }
                            )

                            // Drawn after the image in the same Box, so the spinner sits on top of
                            // it in the centre.
                            if (imageLoading) {
                                CircularProgressIndicator(
                                    color = Green,
                                    strokeWidth = 3.dp
                                )
                            }

                            // Near-opaque panel laid over the centre of the image while the last
                            // load has failed.
                            if (imageFailed) {
                                Column(
                                    modifier = Modifier
                                        .background(
                                            Color.White.copy(alpha = 0.96f),
                                            RoundedCornerShape(12.dp)
                                        )
                                        .padding(14.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Text(
                                        text = "Image could not be loaded",
                                        color = Color.Red,
                                        fontWeight = FontWeight.Bold
                                    )

                                    // Resets the flags at once and bumps the retry count, so the
                                    // next composition builds a request with a fresh cache key and
                                    // AsyncImage loads again.
                                    OutlinedButton(
                                        onClick = {
                                            imageFailed = false
                                            imageLoading = true
                                            imageRetryCount += 1
                                        }
                                    ) {
                                        Text("Try Again")
                                    }
                                }
                            }
                        }
                    }
                }

                Button(
                    onClick = {
                        imagePicker.launch("image/*")
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !saving,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Green,
                        disabledContainerColor = GreenDark
                    )
                ) {
                    // Label follows the same precedence as displayedImage: a pending pick first,
                    // then a stored URL, otherwise a first-time choice.
                    Text(
                        text = when {
                            selectedImageUri != null -> "Choose Another Image"
                            existingImageUrl != null -> "Change Product Image"
                            else -> "Choose Product Image"
                        },
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Shown only while a replacement Uri is held in the view model.
                if (selectedImageUri != null) {
                    Text(
                        text = "A replacement image is selected. Save changes to upload it.",
                        color = Green,
                        fontSize = 13.sp
                    )

                    // Clearing the pick returns the preview to the stored URL, if any. The flags
                    // are set here directly so the spinner shows at once when a URL exists, and
                    // the count bump gives that URL a fresh cache key.
                    OutlinedButton(
                        onClick = {
                            viewModel.setSelectedImage(null)
                            imageFailed = false
                            imageLoading = existingImageUrl != null
                            imageRetryCount += 1
                        },
                        modifier = Modifier
                            .fillMaxWidth(),
                        enabled = !saving,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Remove Replacement")
                    }
                }
            }

            HorizontalDivider(color = Border)

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                SectionHeading(
                    title = "Product Details",
                    subtitle = "Keep your product information accurate and up to date."
                )

                // Every field writes straight through to a view model setter, so the view model
                // owns all values and the screen keeps no copies.
                EditProductField(
                    value = name,
                    onValueChange = viewModel::setName,
                    label = "Product name",
                    enabled = !saving,
                )

                // Fixed 150dp height with four to six lines, so long descriptions scroll inside
                // the field instead of growing the form.
                OutlinedTextField(
                    value = description,
                    onValueChange = viewModel::setDescription,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    enabled = !saving,
                    label = { Text("Description") },
                    placeholder = { Text("Describe your product") },
                    maxLines = 6,
                    minLines = 4,
                    colors = editFieldColors()
                )

                // Price, quantity, minimum order and category stay raw strings. KeyboardType only
                // picks the soft keyboard and does not block other characters typed or pasted, and
                // nothing on this screen parses or checks these values.
                OutlinedTextField(
                    value = price,
                    onValueChange = viewModel::setPrice,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text("Price (NGN)") },
                    placeholder = { Text("e.g. 2500") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    ),
                    singleLine = true,
                    colors = editFieldColors()
                )

                OutlinedTextField(
                    value = quantity,
                    onValueChange = viewModel::setQuantity,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text("Available quantity") },
                    placeholder = { Text("e.g. 10") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    singleLine = true,
                    colors = editFieldColors()
                )

                EditProductField(
                    value = unit,
                    onValueChange = viewModel::setUnit,
                    label = "Unit",
                    placeholder = "piece, pack, bag, kg...",
                    enabled = !saving,
                )

                OutlinedTextField(
                    value = minimumOrderQuantity,
                    onValueChange = viewModel::setMinimumOrderQuantity,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text("Minimum order quantity") },
                    placeholder = { Text("e.g. 1") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    singleLine = true,
                    colors = editFieldColors()
                )

                // Category is typed as a bare ID with no list or lookup; nothing here checks that
                // the ID exists.
                OutlinedTextField(
                    value = categoryId,
                    onValueChange = viewModel::setCategoryId,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text("Category ID") },
                    placeholder = { Text("e.g. 3") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    singleLine = true,
                    colors = editFieldColors()
                )
            }

            // Shown only for a non-blank message, so an empty or whitespace error leaves no empty
            // red box.
            if (!error.isNullOrBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            ErrorBackground,
                            RoundedCornerShape(12.dp)
                        )
                        .padding(16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // orEmpty is needed because error is a delegated property, which Kotlin will
                    // not smart-cast after the null check.
                    Text(
                        text = error.orEmpty(),
                        color = ErrorText,
                        fontSize = 14.sp
                    )
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The null check in onClick yields a non-null ID for updateProduct; with a null ID
                // the button is already disabled, so the log branch is only a guard.
                Button(
                    onClick = {
                        val productId = product.id

                        if (productId != null) {
                            // No result is returned here; the screen learns of completion through
                            // the success flag handled by the effect near the top, and of failure
                            // through the error flow.
                            viewModel.updateProduct(
                                productId = productId,
                                context = context
                            )
                        } else {
                            Log.e(
                                IMAGE_LOG_TAG,
                                "Cannot update product: product ID is null"
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = !saving && product.id != null,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Green,
                        disabledContainerColor = GreenDark
                    )
                ) {
                    // Button content is laid out as a Row, so spinner, spacer and text line up
                    // horizontally while saving.
                    if (saving) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .height(22.dp)
                                .width(22.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )

                        Spacer(Modifier.width(12.dp))

                        Text(
                            text = "Saving Changes...",
                            color = Color.White
                        )
                    } else {
                        Text(
                            text = "Save Changes",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Same action as the header Back button.
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = !saving,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Cancel")
                }
            }

            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Draws a bold white title over a smaller grey subtitle, heading the image and details sections.
 */
@Composable
private fun SectionHeading(
    title: String,
    subtitle: String
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = subtitle,
            color = Gray,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }
}

/**
 * Single-line text field with the shared colours, used for name and unit; the placeholder slot is
 * always passed but draws nothing when placeholder is null, so such fields show no hint.
 */
@Composable
private fun EditProductField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String? = null,
    enabled: Boolean = true
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        placeholder = {
            if (placeholder != null) {
                Text(placeholder)
            }
        },
        singleLine = true,
        colors = editFieldColors()
    )
}

/**
 * One colour set for every field on the screen, including disabled colours, which show while
 * saving because all fields take enabled = !saving.
 */
@Composable
private fun editFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    disabledTextColor = Gray,
    focusedContainerColor = Surface,
    unfocusedContainerColor = Surface,
    disabledContainerColor = Surface,
    cursorColor = Green,
    focusedIndicatorColor = Green,
    unfocusedIndicatorColor = Border,
    disabledIndicatorColor = Border,
    focusedLabelColor = Green,
    unfocusedLabelColor = Gray,
    disabledLabelColor = Gray
)
