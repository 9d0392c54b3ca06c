/*
 * Iterates an array from last element to first over the same array reference, so a for-each loop
 * visits items in reverse without a copy.
 */
package com.dravaren.sparkpromo.utilities;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an array from its last element to its first.
 */
public class Reversed<T>
  implements Iterable<T>
{
  private final T[] m_Items;

  private Reversed(T[] items)
  {
    this.m_Items = items;
  }

  public static <T> Reversed<T> reversed(T[] items)
  {
    return new Reversed<T>(items);
  }

  public Iterator<T> iterator()
  {
    return new Iterator<T>()
    {
      // For an empty array this starts at -1, so hasNext is false at once.
      private int m_Index = Reversed.this.m_Items.length - 1;

      public boolean hasNext()
      {
        return this.m_Index >= 0;
      }

      public T next()
      {
        if (this.m_Index < 0) {
          throw new NoSuchElementException();
        }
        return Reversed.this.m_Items[this.m_Index--];
      }
    };
  }
}
