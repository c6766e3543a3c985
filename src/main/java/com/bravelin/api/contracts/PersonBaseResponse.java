/*
 * Paged list of PersonBase entries, adding no members of its own.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.PersonBase;

public class PersonBaseResponse extends BaseResponsePagedList<PersonBase> {
}
