// Stands in for emoji2's FontRequestEmojiCompatConfig.FontProviderHelper as the metadata loader stand-in (androidx.emoji2.text.t_2) holds it.
package emoji;

public class FontRequestConfig {
}
