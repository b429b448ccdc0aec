/*
 * Renders a static help page made entirely of fixed strings, grouped under coral headings.
 * HelpScreen stacks everything in one scrolling Column and calls small private helpers for
 * headings, numbered steps, emoji bullets, plan rows, tinted notes, tips and expandable questions.
 * Each helper emits its rows straight into that Column. The only state is the scroll position and
 * a separate open flag for each question. Leaving the screen is left to the caller through onBack.
 */
package pics.waypoint.companion.ui.help

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pics.waypoint.companion.ui.theme.brandCoral

/**
 * A self-service guide to how Waypoint works (auto-upload, mapping, sharing,
 * co-travelers, and the AI-caption allowance).
 */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    // Remembered so the scroll offset is kept when the Column recomposes, and is not reset to the
    // top.
    val scrollState = rememberScrollState()
    // The Scaffold has no bars, but its padding is applied before verticalScroll, so that inset
    // stays outside the scrolling viewport. The later 20.dp padding sits inside the scrolled
    // content and moves with it.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scrollState)
                .padding(20.dp),
        ) {
            Text("How to use Waypoint", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Waypoint turns your vacation photos into a map of your journey — traced day by day, " +
                    "ready to relive and share. Here's how to get the most out of it.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Section adds its own 22.dp gap above the heading, so no extra Spacer is needed after
            // the intro paragraph or the previous section.
            Section("Quick start")
            // Step numbers are passed in by hand rather than counted, so adding or reordering
            // steps means renumbering these calls.
            StepRow(1, "Create a trip", "Every journey is a “trip.” On Home, tap + and name it (like “Greece 2026”).")
            StepRow(2, "Add your photos", "Turn on Vacation Mode below and new photos upload themselves — or add older ones from the Upload tab.")
            StepRow(3, "Relive & share", "Open the trip's map to watch your route trace out, then share a link with the people who were there.")

            Section("Adding photos")
            // The first argument is shown as ordinary text in its own column. Any string works,
            // not just an emoji, and it sets the indent of the title and body beside it.
            Bullet("📱", "Auto-upload as you travel", "Pick your trip, switch on Vacation Mode, and every new photo uploads on its own. Set Wi-Fi-only or only-while-charging so it never touches your data or battery at a bad time.")
            Bullet("🖼️", "Add specific photos", "Use the Upload tab to hand-pick photos — great for shots taken before you turned Vacation Mode on, or from another day.")
            // Note is placed after the bullets it qualifies and adds an 8.dp gap of its own before
            // the tinted card.
            Note("Vacation Mode only uploads photos taken AFTER you switch it on. Turn it on at the start of your trip; use the Upload tab for earlier shots.")

            Section("Your map")
            Bullet("📍", "Photos plot where they were taken", "A photo needs location data to land on the map — most phone photos have it, as long as location is on in your camera.")
            Bullet("🧵", "Your route traces day by day", "Waypoint connects your stops in order and can replay the whole journey.")
            Bullet("🗺️", "No location? Place it by hand", "Photos without GPS wait in a tray on the trip's gallery — drop each one onto the map and it's remembered.")

            Section("AI captions")
            // Written inline rather than through a helper, with the same colour and style Bullet
            // uses for body text, so it reads as part of the section.
            Text("When AI captions are on for your trips, Waypoint writes a short, natural caption for your photos automatically. Each plan includes a yearly allowance:", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // Plan names and allowance figures are display strings only. Nothing on this screen
            // reads or computes them, so changing an allowance means editing these literals.
            PlanRow("Daytripper (free)", "100 / year")
            PlanRow("Traveler", "3,000 / year")
            PlanRow("Voyager", "12,000 / year")
            Spacer(Modifier.height(10.dp))
            Bullet("✍️", "You're always in control", "Don't love a caption? Edit or replace it yourself in Manage — your own words are never overwritten.")
            Bullet("🔔", "You'll know when you're out", "Reach your limit and we tell you once, by email and here in the app. Photos keep uploading and mapping — only auto-captioning pauses until your allowance resets on January 1.")
            Note("Your caption usage is shown in Settings, under “AI captions.”")

            Section("Traveling together")
            Bullet("✉️", "Invite co-travelers by email", "They sign in and the trip appears in their account, ready for their own photos.")
            // This emoji is a joined sequence of several code points. Fonts that support it draw
            // one glyph, while others may show the separate people side by side.
            Bullet("🧑‍🤝‍🧑", "Everyone manages their own", "Co-travelers add, caption, and manage their photos; a “📸 by” tag shows who took what. On a shared trip, captions count against the trip owner — co-travelers never spend their own.")
            Bullet("📡", "See each other on the map (optional)", "Turn on live location sharing during Vacation Mode and trip members can see where everyone is. Strictly opt-in, only while Vacation Mode runs.")

            Section("Sharing a trip")
            Bullet("🔗", "Share a view-only link", "Anyone with the link sees the map and gallery but can't change anything.")
            Bullet("🔒", "Lock it down", "Add a PIN, set the link to expire, or require viewers to be signed in — per trip.")

            Section("Tips")
            // Each Tip string carries its own leading emoji. Tip only prepends the "• " marker.
            Tip("🟢 Flip on Vacation Mode the morning your trip starts, then forget about it.")
            Tip("📍 Keep location on in your camera so photos map themselves.")
            Tip("📶 Use Wi-Fi-only uploads for big batches — let them fly at the hotel each night.")
            Tip("✍️ Write your own caption on the few photos that really matter; let AI handle the rest.")

            Section("Troubleshooting")
            // Each Faq keeps its own open flag, so several answers can be expanded at once, and
            // all of them start collapsed.
            Faq("My photo didn't show up on the map", "It probably has no location data — location may have been off in your camera. Open the trip's gallery, find it in the “no location” tray, and drop it onto the map by hand.")
            Faq("Auto-upload isn't working", "Check that Vacation Mode is on with the right trip selected, that the app has photo and notification permissions, and that any Wi-Fi-only / only-while-charging conditions are actually met. It only picks up photos taken after Vacation Mode was switched on — use the Upload tab for older ones.")
            Faq("My photos aren't getting AI captions", "You may have used your yearly allowance (it resets January 1 — check Settings), captions may not be enabled on your account yet, or captioning is briefly paused. Photos still upload and map normally, and you can always write captions yourself.")
            Faq("I ran out of AI captions", "Nothing breaks — new photos keep uploading and mapping; they just won't get an automatic caption until your allowance resets on January 1. You can caption them yourself any time, or move to a bigger plan.")
            Faq("My storage is full", "Free up space by deleting photos you don't need, or move to a plan with more storage. On a shared trip, storage counts against the trip owner.")

            Spacer(Modifier.height(20.dp))
            // The button only invokes onBack. The screen does no navigation itself, and a 50.dp
            // full-width button gives a large touch target at the end of the scroll.
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Back") }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Emits three siblings without a wrapping layout, so it depends on being called inside a vertical
 * container such as the Column above. In a Row the spacers and heading would line up horizontally.
 */
@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(22.dp))
    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = brandCoral)
    Spacer(Modifier.height(8.dp))
}

/**
 * A 26.dp coral circle with the number centred, followed by a title and body column. Top alignment
 * keeps the badge level with the title when the body wraps onto several lines.
 */
@Composable
private fun StepRow(num: Int, title: String, body: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(26.dp).background(brandCoral, CircleShape), contentAlignment = Alignment.Center) {
            Text("$num", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.size(12.dp))
        Column {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Same layout as StepRow, but with the given text in place of the numbered badge and a 10.dp gap
 * instead of 12.dp. Top alignment again holds the emoji beside the title line.
 */
@Composable
private fun Bullet(emoji: String, title: String, body: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        Text(emoji, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.size(10.dp))
        Column {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * SpaceBetween pins the plan name to the left edge and the value to the right edge. For example,
 * "Traveler" and "3,000 / year" end up at opposite sides of the row.
 */
@Composable
private fun PlanRow(plan: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(plan, style = MaterialTheme.typography.bodyMedium)
        Text(value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The card background is brandCoral at 14% alpha, with a border at 50% alpha. The text colour is
 * set to onSurface both on the card and on the Text, so it stays readable over the light tint.
 */
@Composable
private fun Note(text: String) {
    Spacer(Modifier.height(8.dp))
    Card(
        colors = CardDefaults.cardColors(containerColor = brandCoral.copy(alpha = 0.14f), contentColor = MaterialTheme.colorScheme.onSurface),
        border = BorderStroke(1.dp, brandCoral.copy(alpha = 0.5f)),
    ) {
        Text(text, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Tip(text: String) {
    // The bullet is added here, so callers pass text without one. The text style is bodyMedium,
    // one step larger than the body text in Bullet.
    Text("• $text", Modifier.padding(vertical = 3.dp), style = MaterialTheme.typography.bodyMedium)
}

/**
 * The expanded flag lives in remember, so it survives recomposition. It is not saved across
 * configuration changes, and a question returns to collapsed after, for example, a rotation.
 */
@Composable
private fun Faq(q: String, a: String) {
    var open by remember { mutableStateOf(false) }
    // padding comes before clickable, so the 4.dp vertical margin around each card does not
    // respond to taps. The rest of the card toggles open on each tap.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { open = !open }) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                // weight(1f) lets a long question wrap within the space that is left, so the +/–
                // marker is never pushed off the right edge.
                Text(q, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                // Shows "+" while collapsed and a dash while open, mirroring the flag toggled by
                // the card's click handler.
                Text(if (open) "–" else "+", color = brandCoral, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // Called within the Column's scope, so the answer expands and collapses vertically
            // with a fade when open changes, instead of appearing abruptly.
            AnimatedVisibility(visible = open) {
                Text(a, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
