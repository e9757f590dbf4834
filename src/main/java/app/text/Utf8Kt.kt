package app.text

// Counts the UTF-8 bytes needed to encode the chars in [beginIndex, endIndex).
// An unpaired surrogate is counted as a single byte.
fun String.utf8Length(beginIndex: Int = 0, endIndex: Int = length): Long {
  // Bounds are checked before any char is read, so a bad range fails with a message instead of an
  // index error.
  when {
    beginIndex < 0 -> {
      throw IllegalArgumentException("beginIndex < 0: $beginIndex")
    }
    endIndex < beginIndex -> {
      throw IllegalArgumentException("endIndex < beginIndex: $endIndex < $beginIndex")
    }
    endIndex > length -> {
      throw IllegalArgumentException("endIndex > string.length: $endIndex > $length")
    }
  }

  var result = 0L
  var i = beginIndex
  while (i < endIndex) {
    val c = this[i]

    when {
      c.toInt() < 0x80 -> {
        result += 1
      }

      c.toInt() < 0x800 -> {
        result += 2
      }

      // Every other BMP char takes three bytes; for example, U+20AC counts 3.
      c.toInt() < 0xd800 || c.toInt() > 0xdfff -> {
        result += 3
      }

      else -> {
        // A surrogate pair. Consume high and low surrogates together.
        val low = if (i + 1 < endIndex) this[i + 1] else 0.toChar()
        // A low surrogate first, or a high one not followed by a low one inside the range, counts
        // 1 byte. Only one index is advanced, so the next char is examined on its own.
        if (c.toInt() > 0xdbff || low.toInt() < 0xdc00 || low.toInt() > 0xdfff) {
          result += 1
          i++
          continue
        }
        result += 4
        i += 2
        continue
      }
    }
    i++
  }
  return result
}
