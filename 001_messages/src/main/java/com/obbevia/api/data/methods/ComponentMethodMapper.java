package com.obbevia.api.data.methods;

import java.util.HashMap;
import java.util.Set;

/**
 * Maps a component's name to the names of its methods.
 */
public class ComponentMethodMapper extends HashMap<String, Set<String>> {
}
