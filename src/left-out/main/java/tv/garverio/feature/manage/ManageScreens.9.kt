/*
 * Left out of the build: the first commit's ManageScreens.9 LicencesContent body lists
 * AppSettingsCollaborators, which this project declares nowhere, through NavRow and
 * HairlineDivider. The built LicencesContent shows the licence rows of
 * ComposableSingletonsManageScreensKt (ListRow over the appsettings_licence_* strings).
 */
package tv.garverio.feature.manage

@Composable
fun ColumnScope.LicencesContent() {
    SheetHeader(stringResource(R.string.appsettings_licences))
    ListGroup(modifier = Modifier.padding(top = 16.dp)) {
        val items = AppSettingsCollaborators
        items.forEachIndexed { i, line ->
            NavRow(
                title = line.name,
                supporting = line.licence,
            )
            // Dividers go only between rows: three collaborators give two dividers, and an empty
            // list draws none.
            if (i < items.lastIndex) HairlineDivider(endInset = true)
        }
    }
}
