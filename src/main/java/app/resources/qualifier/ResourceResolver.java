/*
 * Stores configs in a two-level map from config name to key to a set of configs, filled through
 * add, and answers find by narrowing a copy of that set to one config. Narrowing first drops
 * configs whose qualifiers contradict the request, a missing qualifier acting as a wildcard, then
 * prefers configs carrying each type in declaration order, and finally settles density by exact
 * match or else the highest density.
 */
package app.resources.qualifier;

import app.profile.model.DisplayDensity;
import app.profile.model.ScreenType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index of resource configurations by name and key, used to select the
 * configuration that best matches a {@link QualifierSet}.
 */
public class ResourceResolver {
  private static final Logger logger = LoggerFactory.getLogger("Resources");

  /**
   * A list of types in the order which they should be considered when
   * searching for a match.
   */
  private static final List<QualifierType> qualifierTypes;
  static {
    ArrayList<QualifierType> types = new ArrayList<>(Arrays.asList(QualifierType.values()));
    // Density is settled by value after the loop rather than by presence.
    types.remove(QualifierType.DISPLAY_DENSITY); // not included in the loop
    qualifierTypes = Collections.unmodifiableList(types);
  }
  
  private boolean hasQualifier(HashSet<ResourceConfig> matches, QualifierType qt) {
    for(ResourceConfig rspec : matches) {
      if(rspec.hasQualifier(qt)) {
        return true;
      }
    }
    
    return false;
  }

  private ResourceConfig findExactDensity(HashSet<ResourceConfig> matches, DisplayDensity density) {
    for(ResourceConfig rspec : matches) {
      if(rspec.hasQualifier(QualifierType.DISPLAY_DENSITY)) {
        final Qualifier<?> q = rspec.getQualifier(QualifierType.DISPLAY_DENSITY);
        
        if(q.getValue() == density)
          return rspec;
      }
    }
    
    return null;
  }
  
  private boolean isBetterDensity(DisplayDensity best, DisplayDensity current) {
    // Enum comparison goes by declaration order, so later density constants count as higher; a
    // null current only replaces a null best.
    return best == null
      || (current != null && current.compareTo(best) > 0);
  }
  
  private ResourceConfig findClosestDensity(HashSet<ResourceConfig> matches) {
    ResourceConfig bestSpec = null;
    DisplayDensity bestDensity = null;
    
    // With one config lacking density and one carrying it, the latter wins in either iteration
    // order: a first-seen null best is replaced, and a later null never replaces a real density.
    for(ResourceConfig rspec : matches) {
      Qualifier<?> q = rspec.getQualifier(QualifierType.DISPLAY_DENSITY);
      DisplayDensity density = (q == null) ? null : (DisplayDensity)q.getValue();
      
      if(bestSpec == null || isBetterDensity(bestDensity, density)) {
        bestSpec = rspec;
        bestDensity = density;
      }
    }
        
    return bestSpec;
  }
    
  private boolean doesNotMatch(ResourceConfig rspec, String screenSizeKey, QualifierSet qset) {
    QualifierType type;
    Qualifier<?> q;
    
    // Each assignment in these conditions is never null and only sets type; a config lacking a
    // qualifier passes that check, and one with an ID passes only when screenSizeKey is non-null
    // and equals it.
    if((type = QualifierType.ID) != null
      && (q = rspec.getQualifier(type)) != null
      && (screenSizeKey == null || !screenSizeKey.equals(q.getValue()))) return true;
    
    // Language and orientation compare by identity, so a null field in the set fails against any
    // config carrying that qualifier.
    if((type = QualifierType.LANGUAGE) != null
      && (q = rspec.getQualifier(type)) != null
      && qset.language != q.getValue()) return true;
    
    if((type = QualifierType.DISPLAY_SIZE) != null
      && (q = rspec.getQualifier(type)) != null
      && !sameSize(qset.screenSize, (ScreenType)q.getValue())) return true;
    
    if((type = QualifierType.DISPLAY_ORIENTATION) != null
      && (q = rspec.getQualifier(type)) != null
      && qset.orientation != q.getValue()) return true;
    
    return false;
  }
  
  private void removeNonMatching(HashSet<ResourceConfig> matches, String screenSizeKey, QualifierSet qset) {
    Iterator<ResourceConfig> iterator = matches.iterator();
    
    while(iterator.hasNext()) {
      ResourceConfig rspec = iterator.next();
      
      if(doesNotMatch(rspec, screenSizeKey, qset)) {
        iterator.remove();
      } 
    }
  }

  private void removeMissing(HashSet<ResourceConfig> matches, QualifierType qt) {
    Iterator<ResourceConfig> remIter = matches.iterator();
    while(remIter.hasNext()) {
      ResourceConfig rspec = remIter.next();
      if(!rspec.hasQualifier(qt)) {
        logger.trace("Removing {} for missing {}", rspec, qt);
        remIter.remove();
      }
    }
  }
  
  private ResourceConfig selectBest(HashSet<ResourceConfig> matches, String screenSizeKey, QualifierSet qset) {
    removeNonMatching(matches, screenSizeKey, qset);
    
    // With nothing left the caller gets null; a single survivor is returned without looking at
    // density.
    if(matches.isEmpty()) {
      return null;
    }
    
    if(matches.size() == 1) {
      return matches.iterator().next();
    }
    
    // For each type, if any survivor carries it, those without it are dropped, so a more specific
    // config wins and earlier types outrank later ones.
    for(QualifierType qt : qualifierTypes) {
      if(hasQualifier(matches, qt)) {
        removeMissing(matches, qt);
      }
      
      if(matches.size() == 1) {
        return matches.iterator().next();
      }
    }
    
    // finally, we must try to match densities.
    // first, try to find an exact density:
    ResourceConfig exactDensity = findExactDensity(matches, qset.config);
    // A null qset.config never matches, since density qualifiers always hold a constant.
    if(exactDensity != null)
      return exactDensity;
    
    logger.trace("Exact density not found: {}", matches);
    // Survivors now share name and all other qualifiers, differing only in density, so picking the
    // highest density settles the choice.
    return findClosestDensity(matches);
  }
  
  /**
   * Config name to key to the configs stored under that pair; sets drop duplicates by
   * ResourceConfig equality.
   */
  private final HashMap<String, HashMap<String, HashSet<ResourceConfig>>> index = new HashMap<>();
  
  /**
   * Finds the configuration that best matches the given qualifiers for the
   * specified resource name and type.
   * 
   * @param name Resource name.
   * @param type Resource type.
   * @param screenSizeKey Screen size key.
   * @param qset {@link QualifierSet} to resolve against.
   * @return the best match, or {@code null} if there is none
   */
  public ResourceConfig find(String name, String type, String screenSizeKey, QualifierSet qset) {
    // An unknown name or key gives null without touching any set.
    HashMap<String, HashSet<ResourceConfig>> nameMap = index.get(name);
    if(nameMap == null)
      return null;
    
    HashSet<ResourceConfig> matches = nameMap.get(type);
    if(matches == null)
      return null;
    
    // selectBest modifies the set it is given,
    // so it gets a copy of the matches set
    return selectBest(new HashSet<>(matches),
      screenSizeKey, qset);
  }
  
  public void add(String key, ResourceConfig rspec) {
    // Configs are filed under their own base name, not the key, so find's name argument is the
    // config name and its type argument is the key.
    String specKey = rspec.getName();
    
    HashMap<String, HashSet<ResourceConfig>> nameMap = index.get(specKey);
    if(nameMap == null) {
      nameMap = new HashMap<>();
      
      index.put(specKey, nameMap);
    }
    
    HashSet<ResourceConfig> keyMatches = nameMap.get(key);
    
    if(keyMatches == null) {
      keyMatches = new HashSet<ResourceConfig>();
      nameMap.put(key, keyMatches);
    }
    
    // Adding an equal config again leaves the set unchanged.
    keyMatches.add(rspec);
  }
  
  @Override
  public String toString() {
    // Prints each name, then its keys indented three spaces and their configs indented six in
    // canonical spec form; hash map order decides the sequence.
    final StringBuilder str = new StringBuilder();
    
    for(Map.Entry<String, HashMap<String, HashSet<ResourceConfig>>> ne : index.entrySet()) {
      String name = ne.getKey();
      HashMap<String, HashSet<ResourceConfig>> nameMap = ne.getValue();
      
      str.append(name);
      str.append('\n');
      
      for(Map.Entry<String, HashSet<ResourceConfig>> ke : nameMap.entrySet()) {
        String key = ke.getKey();
        HashSet<ResourceConfig> rss = ke.getValue();
        
        str.append("   ");
        str.append(key);
        str.append('\n');
        
        for(ResourceConfig rspec : rss) {
          str.append("      ");
          str.append(rspec.asString());
          str.append('\n');
        }
      }
    }

    return str.toString();
  }

  private boolean sameSize(ScreenType size1, ScreenType size2) {
    // Sizes match only when they are the same constant.
    return size1 == size2;
  }
}
