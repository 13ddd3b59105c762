/*
 * Backs a fragment pager with two parallel lists, one of fragments and one of titles. Both lists
 * must stay the same length and in the same order, because getItem and getPageTitle index both by
 * the same position. The lists are the caller's own, held by reference, and each add, remove, move
 * or rename edits both together. Because getItemPosition reports every page as gone, each
 * notifyDataSetChanged makes the pager drop and rebuild its pages from the lists.
 */
package com.beldenix.newsfeeds.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

  /**
   * Indexed in step with titles, so each fragment's title sits at the same position.
   */
  ArrayList<Fragment> fragments;
  ArrayList<String> titles;

  public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
    super(fm);
    this.fragments = fragments;
    this.titles = titles;
  }

  /**
   * Titles act as keys, so a title already present makes this a no-op. A new page goes in before
   * the current last entry: with titles [A, B, C], adding D gives [A, B, D, C].
   */
  public void addItem(String title, Fragment fragment) {
    if (!containsTitle(title)) {
      int pos = titles.size() - 1;
      titles.add(pos, title);
      fragments.add(pos, fragment);
      notifyDataSetChanged();
    }
  }

  boolean containsTitle(String title){
    return titles.indexOf(title) != -1;
  }

  /**
   * Commits one removal transaction per fragment on the given manager, then empties both lists; if
   * either list is null, nothing happens.
   */
  public void clearAll(FragmentManager fm) {
    if (fragments  != null && titles != null) {
      for (Fragment f : fragments) {
        fm.beginTransaction().remove(f).commit();
      }
      fragments.clear();
      titles.clear();
    }
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    super.destroyItem(container, position, object);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  public String getPageTitleStr(int position) {
    return titles.get(position);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    return super.instantiateItem(container, position);
  }

  /**
   * Both positions must lie within the titles list, or nothing moves.
   */
  public void moveItem(int fromPosition, int toPosition) {
    int max = Math.max(fromPosition, toPosition);
    int min = Math.min(fromPosition, toPosition);
    if (min >= 0 && max < titles.size()) {
      // Takes the item at fromPosition to toPosition: moveItem(1, 3) moves item 1 to index 3 and
      // moveItem(3, 1) moves item 3 to index 1.
      titles.add(toPosition, titles.remove(fromPosition));
      fragments.add(toPosition, fragments.remove(fromPosition));
    }
  }

  /**
   * Returns the removed page's former index, or -1 when no page has that title; only the first
   * match is removed.
   */
  public int removeItem(String title) {
    int pos = titles.indexOf(title);
    if (pos != -1) {
      titles.remove(pos);
      fragments.remove(pos);
      notifyDataSetChanged();
    }
    return pos;
  }

  /**
   * Only the first page titled oldName is renamed; returns false and changes nothing when none
   * matches.
   */
  public boolean renamePageTitle(String oldName, String newName) {
    int pos = titles.indexOf(oldName);
    boolean result = false;
    if (pos != -1) {
      titles.set(pos, newName);
      result = true;
      notifyDataSetChanged();
    }
    return result;
  }

  /**
   * POSITION_NONE makes the pager treat every existing page as removed, so renamed, moved or
   * deleted pages are rebuilt rather than kept as they were.
   */
  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }
}
