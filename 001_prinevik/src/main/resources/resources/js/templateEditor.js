/* QuickNavigation: the tile templates offered in the "template" property's editor; the first line of each is its title comment. */
var QuickNavigationTemplates = [{0}];
