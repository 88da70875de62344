/*
 * Shows a form for a name and a cellphone number and passes a Profile built from the cleaned
 * values to onSubmit. Each value is checked with ProfileValidation.cleanName or PhoneNumber.clean
 * on every recomposition, and a null result counts as unusable. Both texts and a touched flag are
 * kept with rememberSaveable, so they survive recreation. Errors stay hidden until the button is
 * first pressed; after that they update on every keystroke.
 */
package africa.cloaf.sos.ui

import africa.cloaf.sos.domain.PhoneNumber
import africa.cloaf.sos.domain.Profile
import africa.cloaf.sos.domain.ProfileValidation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Upper bound on what any field will accept — far above any legit name or number. */
private const val MAX_INPUT = 1000

@Composable
fun ProfileForm(
    profile: Profile?,
    submitLabel: String,
    onSubmit: (Profile) -> Unit,
) {
    // The profile argument only seeds the first composition, and a null profile gives empty
    // fields. A different profile passed later does not reset these saved fields, because
    // rememberSaveable has no keys here.
    var name by rememberSaveable { mutableStateOf(profile?.name.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(profile?.phone.orEmpty()) }
    var touched by rememberSaveable { mutableStateOf(false) }

    val cleanedName = ProfileValidation.cleanName(name)
    val cleanedPhone = PhoneNumber.clean(phone)
    // Blank input gets the "required" message, while any other rejected text gets the format
    // message. For example, "   " before a first submit shows nothing, and after it shows the
    // required text.
    val nameError = if (!touched || cleanedName != null) {
        null
    } else if (name.isBlank()) {
        "Full name is required. Enter the name people who help you will see."
    } else {
        "That name can't be used. Use at most 60 characters and no line breaks or other control characters."
    }
    val phoneError = if (!touched || cleanedPhone != null) {
        null
    } else if (phone.isBlank()) {
        "Cellphone number is required. Enter the number you can be reached on."
    } else {
        "That can't be used as a phone number. Include at least one digit, use at most 30 characters and no line breaks or other control characters."
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(MAX_INPUT) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Full name") },
            isError = nameError != null,
            supportingText = nameError?.let { error -> { Text(error) } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true,
        )
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it.take(MAX_INPUT) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Cellphone number") },
            isError = phoneError != null,
            supportingText = phoneError?.let { error -> { Text(error) } },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
        )
        Button(
            onClick = {
                touched = true
                if (cleanedName != null && cleanedPhone != null) {
                    // Only the cleaned values are passed on, never the raw field text.
                    onSubmit(Profile(name = cleanedName, phone = cleanedPhone))
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
        ) {
            Text(submitLabel, style = MaterialTheme.typography.labelLarge)
        }
    }
}
