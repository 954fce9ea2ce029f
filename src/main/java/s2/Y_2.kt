package s2

import kotlinx.coroutines.Dispatchers

object Y_2 {
    val b = Dispatchers.IO
}
