// JS-native page bundle: rendered by the Weex host, which the Robolectric build stands in for.
